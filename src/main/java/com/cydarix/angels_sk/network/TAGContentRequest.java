package com.cydarix.angels_sk.network;

/**
 * Definisce una richiesta di contenuti per un
 * tag
 * 
 *
 */
public class TAGContentRequest extends ContentRequest {
	
	public static final String REQUEST_TYPE = "TAG_CONTENT";
	
	private String id;
	
	/**
	 * The id is kept only in this field, and no HTTP parameter is added for it here.
	 */
	public TAGContentRequest(String tag_id) {
		super();
		request_type = REQUEST_TYPE;
		id = tag_id;
	}
	
	/**
	 * Restituisce il TAG ID della richiesta
	 */
	public String getTAGID() {
		return id;
	}
	
	/**
	 * Imposta il TAG ID della richiesta
	 */
	public void setTAGID(String id) {
		this.id = id;
	}
	
}
