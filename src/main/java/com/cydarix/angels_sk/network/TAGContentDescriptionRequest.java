package com.cydarix.angels_sk.network;

import java.util.Vector;

/**
 * Definisce una richiesta di descrizione dei contenuti per un
 * tag
 * 
 *
 */
public class TAGContentDescriptionRequest extends ContentDescriptionRequest {
	
	public static final String REQUEST_TYPE = "TAG_CONTENT_DESCRIPTION";
	
	private String tag_id;
	
	public TAGContentDescriptionRequest() {
		super();
		request_type = REQUEST_TYPE;
		tag_id = "";
	}
	
	/**
	 * Imposta il TAG ID della richiesta
	 */
	public void setTAGID(String id) {
		tag_id = id;
	}
	
	/**
	 * Restituisce il TAG ID della richiesta
	 */
	public String getTAGID() {
		return tag_id;
	}
	
	/**
	 * Restituisce il percorso remoto di tutti i
	 * contenuti
	 */
	public Vector<Vector<String[]>> getContentsToDownload() {
		Vector<Vector<String[]>> contents;
		Vector<String[]> str_attributes;
		String uri;
		Vector<String[]> f;
		int num_locations;
		int i, j;
		try {
			// A missing or non-numeric num_contents gives 0, since getValue returns "" for an
			// absent tag. A negative count also yields no entries.
			num_locations = Integer.parseInt(
				getXMLTagValue("num_contents"));
		} catch (Exception e) { num_locations = 0; }
		
		contents = new Vector<Vector<String[]>>();
		// Tags are read as content0 to content(n-1), so num_contents=2 reads content0 and
		// content1. A missing tag yields uri "" and no attributes.
		for (i = 0; i < num_locations; i ++) {
			str_attributes = getXMLTagAttributes("content" + Integer.toString(i));
			uri = getXMLTagValue("content" + Integer.toString(i));
			
			f = new Vector<String[]>();
			// The uri pair always comes first, followed by copies of the tag's attributes.
			f.add(new String[]{"uri", uri});
			
			if (str_attributes != null) {
				for (j = 0; j < str_attributes.size(); j ++)
	    			f.add(new String[]{
	    					str_attributes.get(j)[0], str_attributes.get(j)[1]});
			}
			contents.add(f);
			
		}
		return contents;
	}
	
	/**
	 * Crea una nuova richiesta di contenuti
	 */
	public static TAGContentDescriptionRequest createRequest(String tag_id, String user_id) {
		TAGContentDescriptionRequest r = new TAGContentDescriptionRequest();
		
		r.setTAGID(tag_id);
		
		// The order of these calls is the order of the query string.
		r.addParameter("TYPE",  REQUEST_TYPE); 
		r.addParameter("user_id",  user_id);
		r.addParameter("tag_id",  tag_id);
		
		return r;
	}
	
}
