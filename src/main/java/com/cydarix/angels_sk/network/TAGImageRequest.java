package com.cydarix.angels_sk.network;

import com.cydarix.angels_sk.entity.ImageContent;

/**
 * Definisce una richiesta di una icona per un
 * tag
 * 
 *
 */
public class TAGImageRequest extends ContentRequest {
	
	/**
	 * AllContentsAsyncRequester matches this value to cast requests to TAGImageRequest, so no
	 * other request type may use it.
	 */
	public static final String REQUEST_TYPE = "TAG";
	
	private String id;
	
	public TAGImageRequest() {
		super();
		request_type = REQUEST_TYPE;
		setVisualContent(new ImageContent());
		id = "";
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
