/*
 * Builds a logout request carrying user_id, keeps that id locally, and reports success only when
 * the reply status is exactly OK. It answers true to isDescriptionRequest even though it extends
 * MobileRequest directly.
 */
package com.cydarix.angels_sk.network;

public class LogoutRequest extends MobileRequest {

	public final static String REQUEST_TYPE = "LOGOUT";
	
	public LogoutRequest(){
		super(REQUEST_TYPE);
	}
	private String user_id;
	
	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public boolean isLoggedOut(){
		return getXMLTagValue("status").equals("OK");	
	}
	public boolean isDescriptionRequest(){
		return true;
	}
	public static LogoutRequest createRequest(String user_id){
		LogoutRequest r = new LogoutRequest();
		r.setUser_id(user_id);
		r.addParameter("TYPE", REQUEST_TYPE);
		r.addParameter("user_id", user_id);
		return r;
	}
}
