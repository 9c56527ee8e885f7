/*
 * Builds description requests: the constructor marks the request as DESCRIPTION, and createRequest
 * adds the TYPE, user_id and tag_id parameters that are sent with it.
 */
package com.cydarix.angels_sk.network;

/* The generic content description request class */
public class ContentDescriptionRequest extends MobileRequest {
	public final static String REQUEST_TYPE = "DESCRIPTION";
	
	public ContentDescriptionRequest(){
		super(REQUEST_TYPE);
	}
	
	/**
	 * Subclasses inherit this true value.
	 */
	public boolean isDescriptionRequest(){
		return true;
	}
	/* Request creator */
	public static ContentDescriptionRequest createRequest(String tag_id, String user_id){
		ContentDescriptionRequest r = new ContentDescriptionRequest();
		r.addParameter("TYPE", REQUEST_TYPE);
		r.addParameter("user_id", user_id);
		r.addParameter("tag_id", tag_id);
		return r;
	}

}
