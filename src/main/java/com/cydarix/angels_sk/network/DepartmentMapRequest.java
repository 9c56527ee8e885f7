package com.cydarix.angels_sk.network;

import com.cydarix.angels_sk.entity.ImageContent;

/**
 * Definisce una richiesta della mappa di un
 * reparto
 * 
 *
 */
public class DepartmentMapRequest extends ContentRequest {
	
	/**
	 * The requesters match this value to cast requests to DepartmentMapRequest.
	 */
	public static final String REQUEST_TYPE = "DEPARTMENT_MAP";
	
	private String department_id;
	
	public DepartmentMapRequest() {
		super();
		request_type = REQUEST_TYPE;
		setVisualContent(new ImageContent());
		department_id = "";
	}
	
	/**
	 * Restituisce l'ID del reparto della richiesta
	 */
	public String getDepartmentID() {
		return department_id;
	}
	
	/**
	 * Imposta l'ID del reparto della richiesta
	 */
	public void setDepartmentID(String id) {
		department_id = id;
	}
	
}
