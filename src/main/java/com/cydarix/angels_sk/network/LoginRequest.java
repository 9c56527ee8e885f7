/*
 * Sends login credentials and reads the reply: login status, user details, hospital and department
 * resources, department tags with their images, positions, risks and downloadable contents, and
 * trainings per department. createRequest fills the parameters and records which identifier names
 * the user. Each getter builds an indexed key and reads it through the inherited XML accessors.
 * Department-level keys carry one index, while training keys carry the department index and the
 * training index joined by an underscore. Unlike DepartmentNavigationRequest, these getters do not
 * bound their indexes.
 */
package com.cydarix.angels_sk.network;

import com.cydarix.angels_sk.entity.CONTENT_CRITICAL_LEVEL;
import com.cydarix.angels_sk.entity.Risk;
import com.cydarix.angels_sk.entity.RiskCategory;

import java.util.Vector;

/* The login request class */
public class LoginRequest extends ContentDescriptionRequest {
	public final static String REQUEST_TYPE = "LOGIN";
	/**
	 * Holds either the tag id or, when that is empty, the username. createRequest sets it.
	 */
	private String usertag_id;
	public LoginRequest(){
		super();
		// Replaces the DESCRIPTION type set by the superclass constructor.
		request_type = REQUEST_TYPE;
	}
	public void setUserTagID(String tag_id){
		usertag_id = tag_id;
	}
	public String getUserTagID(){
		return usertag_id;
	}
	public boolean isLoggedIn(){
		// True only when status is exactly OK.
		return getXMLTagValue("status").equals("OK");	
	}
	public String getUserId(){
		return getXMLTagValue("user_id");
	}
	public String getFirstName(){
		return getXMLTagValue("first_name");
	}
	public String getLastName(){
		return getXMLTagValue("last_name");
	}
	public String getAlertMessage(){
		return getXMLTagValue("alert_message");
	}

	public Vector<String[]> getHospitalsResources(){
		Vector<String[]> resources_to_download = new Vector<String[]>();
		// The count is parsed without a try, so a missing or non-numeric value throws to the
		// caller instead of yielding an empty list.
		int num_resources = Integer.parseInt(getXMLTagValue("hospital_xml_resource_number"));
		for(int i=0;i<num_resources;i++){
			// Each entry holds id, name and description in that order.
			String[] department = {
					getXMLTagValue("hospital_xml_resource_id"+Integer.toString(i)),
					getXMLTagValue("hospital_xml_resource_name"+Integer.toString(i)),
					getXMLTagValue("hospital_xml_resource_description"+Integer.toString(i)),
				};
			resources_to_download.add(department);
		}
		return resources_to_download;
	}
	/* Request creator */
	public static LoginRequest createRequest(String usertag_id, String username, String password,boolean download_all){
		LoginRequest r = new LoginRequest();
		// usertag_id must not be null. When it is empty, the username stands in as the user tag
		// id, but the TAG_ID parameter still carries the empty value.
		if(usertag_id.isEmpty()){
			r.setUserTagID(username);
		}else{
			r.setUserTagID(usertag_id);
		}
		r.addParameter("TYPE", REQUEST_TYPE);
		r.addParameter("TAG_ID", usertag_id);
		r.addParameter("username", username);
		r.addParameter("password", password);
		// download_all is sent as 1 only when requested; otherwise the parameter is absent.
		if(download_all){
			r.addParameter("download_all", "1");
		}
		return r;
	}
	public int getDepartmentsNumber() {
		// This count and the two below fall back to 0 on any exception while reading or parsing.
		int num_resources = 0; 
		try{
			num_resources =	Integer.parseInt(getXMLTagValue("department_xml_resource_number"));
		}catch(Exception e){}
		return num_resources;
	}
	public int getTagsNumber() {
		int num_resources = 0; 
		try{
			num_resources =	Integer.parseInt(getXMLTagValue("department_xml_tags_number"));
		}catch(Exception e){}
		return num_resources;
	}
	
	public int getTagContentsNumber() {
		int num_resources = 0; 
		try{
			num_resources =	Integer.parseInt(getXMLTagValue("tags_num_contents"));
		}catch(Exception e){}
		return num_resources;
	}
	
	/**
	 * Department getters read keys such as department_xml_resource_id0 for index 0, while
	 * getHospitalsResources uses the hospital_ prefix instead.
	 */
	public String getDepartmentID(int i) {
		return getXMLTagValue("department_xml_resource_id"+String.valueOf(i));
	}
	public String getDepartmentMap(int i) {
		return getXMLTagValue("department_xml_resource_image"+String.valueOf(i));
	}
	public String getDepartmentName(int i) {
		return getXMLTagValue("department_xml_resource_name"+String.valueOf(i));
	}
	public String getDepartmentDescription(int i) {
		return getXMLTagValue("department_xml_resource_description"+String.valueOf(i));
	}
	public String getDepartmentSize(int i) {
		return getXMLTagValue("department_xml_resource_size"+String.valueOf(i));
	}
	public String getDepartmentHospitalID(int i) {
		return getXMLTagValue("department_xml_resource_hospital_id"+String.valueOf(i));
	}
	public String getDepartmentNorthAngle(int i) {
		return getXMLTagValue("department_xml_resource_angle_to_north"+String.valueOf(i));
	}
	public String getModifiedDateDepartmentMap(int i) {
		String date = getXMLTagAttribute("department_xml_resource_image"+String.valueOf(i),"modified_date");
		return date;
	}
	
	public int getDepartmentTrainingsNumbers(int i) {
		// The key takes the department index, e.g. i 4 reads department_xml_trainings_number4.
		String v = getXMLTagValue("department_xml_trainings_number"+String.valueOf(i));
		int n = 0;
		try{
			n = Integer.parseInt(v);
		}catch(Exception e){
		}
		return n;
	}
	public String getTrainingID(int i, int pos){
		// Training keys join the department index and the training position, e.g. i 2 and pos 0
		// read department_training_id2_0.
		return getXMLTagValue("department_training_id"+Integer.toString(i)+"_"+Integer.toString(pos));
	}
	
	public String getTrainingName(int i, int pos){
		return getXMLTagValue("department_training_name"+Integer.toString(i)+"_"+Integer.toString(pos));
	}
	public String getTrainingDescription(int i, int pos){
		return getXMLTagValue("department_training_description"+Integer.toString(i)+"_"+Integer.toString(pos));
	}
	
	public int getTrainingTAGSNumber(int i, int pos) {
		int num_steps = 0;
		try{
			num_steps = Integer.parseInt(getXMLTagValue("department_training_tags"+Integer.toString(i)+"_"+Integer.toString(pos)));
		}catch(Exception e){
		}
		return num_steps;
	}

	public String getTrainingTAGID(int i, int tr_pos,int tag_pos) {
		// Example: i 1, tr_pos 0 and tag_pos 3 read department_training1_0_tag_id3.
		String val = "department_training"+Integer.toString(i)+"_"+Integer.toString(tr_pos)+"_tag_id"+Integer.toString(tag_pos);
		return getXMLTagValue(val);
	}
	public int getTrainingTAGStepNumber(int i, int tr_pos,int tag_pos) {
		String val = "department_training"+Integer.toString(i)+"_"+Integer.toString(tr_pos)+"_tag_step"+Integer.toString(tag_pos);
		String sn = getXMLTagValue(val);
		int num_step = 0;
		try{
			num_step = Integer.parseInt(sn);
		}catch(Exception e){
		}
		return num_step;
	}
	public String getTrainingTAGMessage(int i, int tr_pos,int tag_pos) {
		String val = "department_training"+Integer.toString(i)+"_"+Integer.toString(tr_pos)+"_tag_message"+Integer.toString(tag_pos);
		return getXMLTagValue(val);
	}
	public boolean getTrainingTAGNeeded(int i, int tr_pos,int tag_pos) {
		String val = "department_training"+Integer.toString(i)+"_"+Integer.toString(tr_pos)+"_tag_needed"+Integer.toString(tag_pos);
		// True only for the exact string true.
		return getXMLTagValue(val).equals("true");
	}
	public int getTrainingStepMessages(int i, int pos) {
		String val =  "department_training_steps_number"+Integer.toString(i)+"_"+Integer.toString(pos);
		String sn = getXMLTagValue(val);
		int num_step = 0;
		try{
			num_step = Integer.parseInt(sn);
		}catch(Exception e){
		}
		return num_step;
	}
	public int getTrainingStepNumberMessage(int i, int tr_pos, int step_pos) {
		// Three indexes, for department, training and step, e.g.
		// department_training_step_number1_0_2.
		String val = "department_training_step_number"+Integer.toString(i)+"_"+Integer.toString(tr_pos)+"_"+Integer.toString(step_pos);
		String sn = getXMLTagValue(val);
		int num_step = 0;
		try{
			num_step = Integer.parseInt(sn);
		}catch(Exception e){
		}
		return num_step;
	}
	
	public String getTrainingStepMessage(int i, int tr_pos, int step_pos) {
		String val = "department_training_step_message"+Integer.toString(i)+"_"+Integer.toString(tr_pos)+"_"+Integer.toString(step_pos);
		return getXMLTagValue(val);
	}
	
	public String getTAGID(int i) {
		// Tag getters use the same department_tag_ keys as DepartmentNavigationRequest, indexed by
		// tag position.
		return getXMLTagValue("department_tag_id"+String.valueOf(i));
	}
	
	public String getTAGImage(int i){
		return getXMLTagValue("department_tag_tracking_image"+String.valueOf(i));
	}
	
	public String getTAGDepartmentID(int i) {
		return getXMLTagValue("department_tag_department_id"+String.valueOf(i));
	}
	
	public double[] getTagImagePosition(int tag_number){
		// Same layout as DepartmentNavigationRequest: x, y, z default to 0.0, a bad number throws
		// NumberFormatException, and the index is not checked.
		double[] pos = new double[3];
		Vector<String[]> str_positions = getXMLTagAttributes("department_tag_tracking_image"+Integer.toString(tag_number));
		if(str_positions!=null)
		for(int i=0;i<str_positions.size();i++){
			String[] str_position = str_positions.get(i);
			if(str_position[0].equals("position_x")){
				pos[0] = Double.parseDouble(str_position[1]);
			}
			if(str_position[0].equals("position_y")){
				pos[1] = Double.parseDouble(str_position[1]);
			}
			if(str_position[0].equals("position_z")){
				pos[2] = Double.parseDouble(str_position[1]);
			}
		}
		return pos;
	}
	
	public String  getModifiedDateTagImage(int pos){
		return getXMLTagAttribute("department_tag_tracking_image"+Integer.toString(pos),"modified_date");
	}
	
	public Risk getAttachedRisk(int pos, Vector<RiskCategory> categories){
		// Same parsing as DepartmentNavigationRequest.getAttachedRisk, but without an index bound.
		// It returns null when no category id matches, and categories must not be null.
		Vector<String[]> risk_attributes = getXMLTagAttributes("department_tag_name"+Integer.toString(pos));
		String risk_name = getXMLTagValue("department_tag_name"+Integer.toString(pos));
		String risk_id = "";
		CONTENT_CRITICAL_LEVEL risk_cl = CONTENT_CRITICAL_LEVEL.NOT_CRITICAL;
		String risk_category_id = "";
		if(risk_attributes!=null)
		for(int i=0;i<risk_attributes.size();i++){
			String[] str_position = risk_attributes.get(i);
			if(str_position[0].equals("id")){
				risk_id = str_position[1];
			}else if(str_position[0].equals("critical_level")){	
				// critical_level 0 to 4 maps to NOT_CRITICAL through VERY_HIGH, e.g. 1 gives LOW.
				// Other values keep NOT_CRITICAL.
				if(str_position[1].equals("0"))
					risk_cl=CONTENT_CRITICAL_LEVEL.NOT_CRITICAL;
				if(str_position[1].equals("1"))
					risk_cl=CONTENT_CRITICAL_LEVEL.LOW;
				if(str_position[1].equals("2"))
					risk_cl=CONTENT_CRITICAL_LEVEL.MEDIUM;
				if(str_position[1].equals("3"))
					risk_cl=CONTENT_CRITICAL_LEVEL.HIGH;
				if(str_position[1].equals("4"))
					risk_cl=CONTENT_CRITICAL_LEVEL.VERY_HIGH;
			}else if(str_position[0].equals("category")){	
				risk_category_id = str_position[1];			
			}
		}
		Risk attached_risk = null;
		String risk_description = getXMLTagValue("department_tag_description"+Integer.toString(pos));
		for(int i=0;i<categories.size();i++){
			if(categories.get(i).getId().equals(risk_category_id)){
				attached_risk = new Risk(categories.get(i));
				attached_risk.setName(risk_name);
				attached_risk.setID(risk_id);
				attached_risk.setCritical_level(risk_cl);
				attached_risk.setDescription(risk_description);
				break;
			}
		}
		return attached_risk;
	}
	
	public Vector<String[]> getTAGContentsToDownload(int pos){
		// Builds name/value pairs for content pos: first uri with the element text, then one pair
		// per attribute in the order returned.
		Vector<String[]> str_attributes = getXMLTagAttributes("content"+Integer.toString(pos));
		String uri = getXMLTagValue("content"+Integer.toString(pos));
		Vector<String[]> f = new Vector<String[]>();
		String[] s = new String[2];
		s[0]="uri";
		s[1]=uri;
		f.add(s);
		// With no attributes, the result still holds the uri pair.
		if(str_attributes!=null)
		for(int j=0;j<str_attributes.size();j++){
			// Each pair is a new array, so the result does not hold the arrays returned by
			// getXMLTagAttributes.
			s = new String[2];
			s[0]=str_attributes.get(j)[0];
			s[1]=str_attributes.get(j)[1];
			f.add(s);
		}
		return f;
	}
	
}
