/*
 * Requests the department list of a hospital for a user tag and reads back each department's
 * resources. createRequest sends TAG_ID and HOSPITAL_ID. getDepartmentsResources then reads the
 * resource count and, for each index, collects eight values into one array.
 */
package com.cydarix.angels_sk.network;

import java.util.Vector;

public class DepartmentsRequest extends ContentDescriptionRequest {
public final static String REQUEST_TYPE = "DEPARTMENTS_REQUEST";	
	
	public DepartmentsRequest(){
		super();
		request_type = REQUEST_TYPE;
	}
	
	public Vector<String[]> getDepartmentsResources(){
		Vector<String[]> resources_to_download = new Vector<String[]>();
		// A missing or non-numeric count leaves 0, so the result is an empty vector rather than an
		// exception.
		int num_resources = 0; 
		try{
			num_resources =	Integer.parseInt(getXMLTagValue("department_xml_resource_number"));
		}catch(Exception e){}
		
		for(int i=0;i<num_resources;i++){
			// Fixed order: id, image, name, description, size, angle to north, lat, lng. Callers
			// read the values by position.
			String[] department = {
					getXMLTagValue("department_xml_resource_id"+Integer.toString(i)),
					getXMLTagValue("department_xml_resource_image"+Integer.toString(i)),
					getXMLTagValue("department_xml_resource_name"+Integer.toString(i)),
					getXMLTagValue("department_xml_resource_description"+Integer.toString(i)),
					getXMLTagValue("department_xml_resource_size"+Integer.toString(i)),
					getXMLTagValue("department_xml_resource_angle_to_north"+Integer.toString(i)),
					getXMLTagValue("department_xml_resource_lat"+Integer.toString(i)),
					getXMLTagValue("department_xml_resource_lng"+Integer.toString(i))
				};
			resources_to_download.add(department);
		}
		return resources_to_download;
	}
	public String getModifiedDateDepartmentMap(int pos){
		// Reads the modified_date attribute of the department map image, e.g. pos 1 reads it from
		// department_xml_resource_image1.
		String date = getXMLTagAttribute("department_xml_resource_image"+Integer.toString(pos),"modified_date");
		return date;
	}
	public static DepartmentsRequest createRequest(String usertag_id, String hospital_id){
		DepartmentsRequest r = new DepartmentsRequest();
		r.addParameter("TYPE", REQUEST_TYPE);
		r.addParameter("TAG_ID", usertag_id);
		r.addParameter("HOSPITAL_ID", hospital_id);
		return r;
	}
}
