package com.cydarix.angels_sk.network;

import java.util.Vector;

/**
 * Definisce una risposta XML da parte del server
 * 
 *
 */
public class ServerXMLResponse {
	
	protected Vector<ServerXMLTag> parameters;
	
	public ServerXMLResponse() {
		parameters = new Vector<ServerXMLTag>();
	}
	
	/**
	 * Aggiunge un tag alla risposta del server
	 */
	public void addAttribute(String n, String v, Vector<String[]> a) {
		parameters.add( new ServerXMLTag(n, v, a) );
	}
	
	/**
	 * Restituisce l'attributo di un Tag
	 */
	public String getAttribute(String name, String attribute_name) {
		int i, j;
		ServerXMLTag t;
		
		for (i = 0; i < parameters.size(); i ++) {
			t = parameters.get(i);
			// Only the first tag with this name is searched. An attribute missing there gives ""
			// even if a later tag of the same name has it.
			if (t.name.equals(name)) {
				for (j = 0; j < t.attributes.size(); j ++) {
					if (t.attributes.get(j)[0].equals(attribute_name)) {
						return t.attributes.get(j)[1];
					}
				}
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Restituisce gli attributi di un Tag
	 */
	public Vector<String[]> getAttributes(String name) {
		int i;
		ServerXMLTag t;
		
		for (i = 0; i < parameters.size(); i ++) {
			t = parameters.get(i);
			if (t.name.equals(name)) {
				// The stored list itself is returned, so changes made by the caller alter this
				// response.
				return t.attributes;
			}
		}
		return null;
	}
	
	/**
	 * Restituisce il valore di un Tag
	 */
	public String getValue(String name) {
		int i;
		ServerXMLTag t;
		
		for (i = 0; i < parameters.size(); i ++) {
			t = parameters.get(i);
			if (t.name.equals(name)) {
				return t.value;
			}
		}
		return "";
	}
	
	private class ServerXMLTag {
		
		public String name;
		public String value;
		public Vector<String[]> attributes;
		
		public ServerXMLTag(String n, String v, Vector<String[]> a) {
			name = n;
			value = v;
			attributes = a;
		}
	
	}
	
}
