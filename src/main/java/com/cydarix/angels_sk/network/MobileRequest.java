package com.cydarix.angels_sk.network;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Classe contenente la logica base di una richiesta
 * da parte del client.
 * 
 *
 */
public class MobileRequest {
	
	// indica se accedere ai dati tramite cache
	// (altrimenti si effettuano richieste al server)
	public static boolean IS_OFFLINE = false;
	
	// indica se il download di tutti i 
	// contenuti deve avvenire quando si fa il login
	public static final boolean download_all_on_login = true;
	
	/**
	 * Every request starts at this address, and setURL falls back to it whenever a new URL cannot
	 * be parsed.
	 */
	private final static String DEFAULT_URL = "http://server.example/projects/angelsSK/request_handler_complete1.php";
	
	protected String request_type;	
	protected URL request_url;
	protected Vector<String[]> parameters;
	
	protected ServerXMLResponse xml_response;
	protected Date response_date;
	
	/**
	 * Subclasses set the type and the parameters. The response and its date stay null until
	 * parseXMLResponse succeeds.
	 */
	protected MobileRequest(String req_type) {
		request_type = req_type ;
		try {
			// initialize default URL for the request
			request_url = new URL(DEFAULT_URL);
		} catch (MalformedURLException e) { }
		parameters = new Vector<String[]>();
		
		xml_response = null;
		response_date = null;
	}
	
	/**
	 * Restituisce il tipo di richiesta (authentication, ...)
	 */
	public String getRequestType() {
		return request_type;
	}
	
	/**
	 * Restituisce se e' una richiesta di contenuti multimediali oppure no
	 */
	public boolean isContentRequest() { return false; }
	
	/**
	 * Restituisce se e' una richiesta per una descrizione oppure no
	 */
	public boolean isDescriptionRequest() { return false; }
	
	/**
	 * Restituisce l'indice del parametro indicato, -1 se assente
	 */
	public int hasParameter(String name) {
		int i;
		// This is a linear, case-sensitive scan that returns the first match. addParameter keeps
		// names unique, so there is at most one.
		for (i = 0; i < parameters.size(); i ++) {
			if (parameters.get(i)[0].equals(name))
				return i;
		}
		return -1;
	}
	
	/**
	 * Rimuove il parametro indicato
	 */
	public void removeParameter(String name) {
		int idx;
		idx = hasParameter(name);
		if (idx != -1) {
			parameters.remove(idx);
		}
	}
	
	/**
	 * Aggiunge il parametro indicato
	 */
	public void addParameter(String name, String val)  {
		int idx;
		idx = hasParameter(name);
		// An existing name keeps its position and only its value changes, so the query string
		// follows the order of first insertion.
		if (idx != -1) {
			parameters.get(idx)[1] = val;
		} else {
			parameters.add(new String[]{name, val});
		}
	}
	
	/**
	 * Restituisce l'URL cui la richiesta si riferisce
	 */
	public URL getURL() {
		return request_url;
	}
	
	/**
	 * Imposta l'URL cui la richiesta si riferisce
	 */
	private boolean setURL(String new_protocol, String new_host, int new_port, String new_resource) {
		try {
			// A port of -1, which getPort returns when the URL has none, makes the URL use the
			// protocol's default port.
			request_url = new URL(new_protocol, new_host, new_port, new_resource);
		} catch (MalformedURLException e) {
			// Any parse failure drops the previous host, port and path and resets to the default
			// address, not to the URL held before the call.
			try {
				request_url = new URL(DEFAULT_URL);
			} catch (MalformedURLException e1) { }
			return false;
		}
		return true;
	}
	
	/**
	 * Imposta l'URL cui la richiesta si riferisce
	 */
	public boolean setURL(String new_url) {
		try {
			request_url = new URL(new_url);
		} catch (MalformedURLException e) {
			try {
				request_url = new URL(DEFAULT_URL);
			} catch (MalformedURLException e1) { }
			return false;
		}
		return true;
	}

	/**
	 * Restituisce il protocollo di connessione al server
	 */
	public String getConnectionProtocol() {
		return request_url.getProtocol();
	}
	
	/**
	 * Imposta il protocollo di connessione al server
	 */
	public void setConnectionProtocol(String connection_protocol) {
		// The setters rebuild the URL from getPath, so any query string or fragment of the current
		// URL is lost. An unknown protocol makes the URL invalid and resets it to the default.
		setURL(connection_protocol, request_url.getHost(), request_url.getPort(), request_url.getPath());
	}
	
	/**
	 * Restituisce il nome del sito di riferimento
	 */
	public String getServerName() {
		return request_url.getHost();
	}
	
	/**
	 * Imposta il nome del sito di riferimento
	 */
	public void setServerName(String server_url) {
		setURL(request_url.getProtocol(), server_url, request_url.getPort(), request_url.getPath());
	}
	
	/**
	 * Restituisce il numero della porta di riferimento
	 */
	public int getServerPort() {
		return request_url.getPort();
	}
	
	/**
	 * Imposta il numero della porta di riferimento
	 */
	public void setServerPort(int server_port) {
		setURL(request_url.getProtocol(), request_url.getHost(), server_port, request_url.getPath());
	}
	
	/**
	 * Restituisce il nome della risorsa di riferimento
	 */
	public String getResourceURL() {
		return request_url.getPath();
	}
	
	/**
	 * Imposta il nome della risorsa di riferimento
	 */
	public void setResourceURL(String server_resource) {
		setURL(request_url.getProtocol(), request_url.getHost(), request_url.getPort(), server_resource);
	}
	
	/**
	 * Restituisce la stringa dei parametri HTTP da inviare
	 */
	public String getHTTPParameters() {
		String pars = "";
		String[] p;
		int i;
		// Names are sent as they are and only values are URL-encoded in UTF-8. For example,
		// {TYPE=TAG, q=a b} gives "TYPE=TAG&q=a+b". With no parameters the result is an empty
		// string.
		for (i = 0; i < parameters.size(); i ++) {
			p = parameters.get(i);
			if (i != 0) pars += "&";
			try {
				pars += p[0]+"="+URLEncoder.encode(p[1], "UTF-8");
			} catch (UnsupportedEncodingException e) { }
		}
		return pars;
	}
	
	/**
	 * Restituisce la risposta XML del server
	 */
	public ServerXMLResponse getXmlResponse() {
		return xml_response;
	}
	
	/**
	 * Restituisce la data della risposta ricevuta
	 */
	public Date getResponseDate() {
		return response_date;
	}
	
	/**
	 * Legge il valore di un Tag di una risposta XML
	 */
	protected String readXMLValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		
		// After text, the parser moves on to the closing tag. On an empty element it is already at
		// END_TAG and "" is returned, so the caller can require END_TAG either way. Mixed content
		// makes nextTag throw.
		if (parser.next() == XmlPullParser.TEXT) {
        	result = parser.getText();
            parser.nextTag();
        }

        return result;
	}
	
	/**
	 * Legge i tag di una risposta XML del server
	 */
	protected ServerXMLResponse readXMLResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
		ServerXMLResponse r = new ServerXMLResponse();
		// The root must be <response>. The loop stops at the first END_TAG it meets, and that is
		// </response> only because each child's own END_TAG is consumed below. A child with nested
		// elements throws.
		parser.require(XmlPullParser.START_TAG, null, "response");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        // Whitespace text between children is skipped, and only start tags are read.
	        if (parser.getEventType() == XmlPullParser.START_TAG) {
	            String name = parser.getName();
	            parser.require(XmlPullParser.START_TAG, null, name);
	            
	            int acount = parser.getAttributeCount();
                Vector<String[]> attrs = null;
	            // The parser sits on a START_TAG here, where getAttributeCount never returns -1.
	            // Every parsed tag therefore gets a non-null attribute list, which
	            // ServerXMLResponse.getAttribute relies on.
	            if (acount != -1) {
	            	attrs = new Vector<String[]>(acount);
	            	for (int x = 0; x < acount; x ++) 
	            		attrs.add( new String[] { parser.getAttributeName(x), parser.getAttributeValue(x) } );
	            }
	            
	            String value = readXMLValue(parser);
	            parser.require(XmlPullParser.END_TAG, null, name);
	            
	            // Tags are stored in document order and duplicates are kept, but lookups return
	            // the first one.
	            r.addAttribute(name, value, attrs);
	        }
	    }
	    return r;

	}
	
	/**
	 * Effettua il parsing di una risposta XML
	 */
	public ServerXMLResponse parseXMLResponse(InputStream in) {		
		try {
        	XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(in, null);
            // This moves to the root start tag, skipping the XML declaration and leading
            // whitespace.
            parser.nextTag();
            
            xml_response = readXMLResponse(parser);
            
            // The date is set only after a full parse. On any failure the previous response and
            // date are kept, and that previous response is what gets returned.
            response_date = new Date();
		} catch (Exception e) {
            Log.i("ANGELS", e.getMessage(), e);
        } finally {
			// The stream is closed in every case, so callers cannot reuse it.
			if (in != null) try { in.close(); } catch (IOException e) { }
		}
		
		return xml_response;
	} 
	
	/**
	 * Restituisce il contenuto in risposta di un tag
	 */
	public String getXMLTagValue(String tag_name) {
		return xml_response == null ? "" : xml_response.getValue(tag_name);
	}
	
	/**
	 * Restituisce il contenuto in risposta di un attributo
	 * di un certo tag
	 */
	public String getXMLTagAttribute(String tag_name, String attribute_name) {
		return xml_response == null ? "" : xml_response.getAttribute(tag_name, attribute_name);
	}
	
	/**
	 * Restituisce i valori in risposta degli attributi
	 * di un certo tag
	 */
	public Vector<String[]> getXMLTagAttributes(String tag_name) {
		// Without a response the other getters return "", but this one returns null, as it also
		// does for an unknown tag.
		return xml_response == null ? null : xml_response.getAttributes(tag_name);
	}
	
	
	private final static String DEFAULT_UPLOAD_URL = "http://server.example/projects/angelsSK/upload_handler.php";
	
	/**
	 * Restituisce l'URL del server per effettuare upload
	 */
	public static URL getUploadURL() {
		URL url = null;
		try {
			// initialize default URL for the upload
			url = new URL(DEFAULT_UPLOAD_URL);
		} catch (MalformedURLException e) { }

		return url;
	}
	
}
