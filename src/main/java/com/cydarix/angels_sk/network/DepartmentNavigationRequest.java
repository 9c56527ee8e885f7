/*
 * Reads a department navigation reply: the tags of one department with their risks, tracking
 * images and positions, and the department's trainings with their tags and step messages.
 * createRequest sends department_id and user_id. Each getter builds an indexed key and reads it
 * through the inherited getXMLTagValue or getXMLTagAttributes. getDepartmentTagsNumber must run
 * before the bounded tag getters, because it fills num_department_tags, which they use as their
 * upper bound. Until then the count is -1 and every tag index is rejected. Training getters take
 * no bound and turn unparsable counts into 0.
 */
package com.cydarix.angels_sk.network;

import com.cydarix.angels_sk.entity.CONTENT_CRITICAL_LEVEL;
import com.cydarix.angels_sk.entity.Risk;
import com.cydarix.angels_sk.entity.RiskCategory;

import java.util.Vector;

public class DepartmentNavigationRequest extends ContentDescriptionRequest {
public final static String REQUEST_TYPE = "DEPARTMENT_NAVIGATION";
	
	private String department_id;
	/**
	 * -1 means the count has not been read yet. getDepartmentTagsNumber caches the count here, and
	 * the tag getters bound their index by it.
	 */
	private int num_department_tags;
	public DepartmentNavigationRequest(){
		super();
		// Replaces the DESCRIPTION type set by the superclass constructor.
		request_type = REQUEST_TYPE;
		department_id = ""; //Empty department id
		num_department_tags=-1;
	}
	public String getDepartmentID() {
		return department_id;
	}
	/** Sets department id of the department navigation */
	public void setDepartmentID(String id) {
		department_id = id;
	}
	
	/** Returns the number of tags defined for the department */
	public int getDepartmentTagsNumber(){
		
		// Reads the count only once. An unreadable or non-numeric value is cached as 0, so later
		// calls return 0 without retrying.
		if(num_department_tags==-1){
		 num_department_tags = 0;
		try{
			num_department_tags = Integer.parseInt(getXMLTagValue("department_xml_tags_number"));
		}catch(Exception e){
			num_department_tags = 0;
		}
		}
		return num_department_tags;
	}

	/** Returns the content id of n-th tag in the department */
	public String getTagId(int pos){
		// Keys are the prefix plus the index, e.g. pos 2 reads department_tag_id2. Out-of-range
		// positions give an empty string.
		if(pos>=0 && pos < num_department_tags)
			return getXMLTagValue("department_tag_id"+Integer.toString(pos));
		return "";
	}
	
	/** Returns the n-th attached risk of department navigation */
	public Risk getAttachedRisk(int pos, Vector<RiskCategory> categories){
		Risk attached_risk = null;
		// An out-of-range position, or a category id that matches none of the given categories,
		// returns null.
		if(pos>=0 && pos < num_department_tags){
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
				// Maps critical_level 0 to 4 onto NOT_CRITICAL through VERY_HIGH, e.g. 3 gives
				// HIGH. Any other value keeps NOT_CRITICAL.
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
	
		String risk_description = getXMLTagValue("department_tag_description"+Integer.toString(pos));
		// categories must not be null. The first category whose id equals the category attribute
		// becomes the base of the Risk, and the loop stops there.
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
		}
		return attached_risk;
	}
	
	/** Returns the url of the TAG image */
	public String getTagImageURL(int pos ){
		
		// Returns null rather than an empty string for an out-of-range position.
		if(pos>=0 && pos < num_department_tags)
			return getXMLTagValue("department_tag_tracking_image"+Integer.toString(pos));
		return null;
	}
	
	/** Returns the modified date of the n-th TAG image */
	public String getModifiedDateTagImage(int pos){
		if(pos>=0 && pos < num_department_tags)
			return getXMLTagAttribute("department_tag_tracking_image"+Integer.toString(pos),"modified_date");
		return "";
	}
	public double[] getTagImagePosition(int tag_number){
		// Holds x, y, z. Missing attributes stay 0.0, a non-numeric value throws
		// NumberFormatException to the caller, and tag_number is not checked against
		// num_department_tags.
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
	public double[] getTagImageLL(int tag_number){
		// Holds latitude then longitude, and missing values default to 0.0 as in
		// getTagImagePosition.
		double[] pos = new double[2];
		Vector<String[]> str_positions = getXMLTagAttributes("department_tag_tracking_image"+Integer.toString(tag_number));
		if(str_positions!=null)
		for(int i=0;i<str_positions.size();i++){
			String[] str_position = str_positions.get(i);
			if(str_position[0].equals("latitude")){
				pos[0] = Double.parseDouble(str_position[1]);
			}
			if(str_position[0].equals("longitude")){
				pos[1] = Double.parseDouble(str_position[1]);
			}
		}
		return pos;
	}
	/**
	 * Not cached, unlike the tag count. A missing or bad value yields 0.
	 */
	public int getTrainingsNumber(){
		int num_trainings = 0;
		try{
		num_trainings = Integer.parseInt(getXMLTagValue("department_xml_trainings_number"));
		}catch(Exception e){
		}
		return num_trainings;
	}
	
	public String getTrainingID(int pos){
		return getXMLTagValue("department_training_id"+Integer.toString(pos));
	}
	
	public String getTrainingName(int pos){
		return getXMLTagValue("department_training_name"+Integer.toString(pos));
	}
	public String getTrainingDescription(int pos){
		return getXMLTagValue("department_training_description"+Integer.toString(pos));
	}
	
	public int getTrainingTAGSNumber(int pos) {
		int num_steps = 0;
		try{
			num_steps = Integer.parseInt(getXMLTagValue("department_training_tags"+Integer.toString(pos)));
		}catch(Exception e){
		}
		return num_steps;
	}

	public String getTrainingTAGID(int tr_pos,int tag_pos) {
		// Key example: tr_pos 1 and tag_pos 3 read department_training1_tag_id3.
		return getXMLTagValue("department_training"+Integer.toString(tr_pos)+"_tag_id"+Integer.toString(tag_pos));
	}
	public int getTrainingTAGStepNumber(int tr_pos,int tag_pos) {
		String sn =getXMLTagValue("department_training"+Integer.toString(tr_pos)+"_tag_step"+Integer.toString(tag_pos));
		int num_step = 0;
		try{
			num_step = Integer.parseInt(sn);
		}catch(Exception e){
		}
		return num_step;
	}
	public String getTrainingTAGMessage(int tr_pos,int tag_pos) {
		return getXMLTagValue("department_training"+Integer.toString(tr_pos)+"_tag_message"+Integer.toString(tag_pos));
	}
	public boolean getTrainingTAGNeeded(int tr_pos,int tag_pos) {
		// True only when the value is exactly the string true.
		return getXMLTagValue("department_training"+Integer.toString(tr_pos)+"_tag_needed"+Integer.toString(tag_pos)).equals("true");
	}
	public int getTrainingStepMessages(int i) {
		String val =  "department_training_steps_number"+Integer.toString(i);
		String sn = getXMLTagValue(val);
		int num_step = 0;
		try{
			num_step = Integer.parseInt(sn);
		}catch(Exception e){
		}
		return num_step;
	}
	public int getTrainingStepNumberMessage(int i, int tr_pos) {
		// Keys join both indexes with an underscore, e.g. i 0 and tr_pos 2 read
		// department_training_step_number0_2.
		String val = "department_training_step_number"+Integer.toString(i)+"_"+Integer.toString(tr_pos);
		String sn = getXMLTagValue(val);
		int num_step = 0;
		try{
			num_step = Integer.parseInt(sn);
		}catch(Exception e){
		}
		return num_step;
	}
	
	public String getTrainingStepMessage(int i, int tr_pos) {
		String val = "department_training_step_message"+Integer.toString(i)+"_"+Integer.toString(tr_pos);
		return getXMLTagValue(val);
	}
	
	/* Request creator */
	public static DepartmentNavigationRequest createRequest(String department_id, String user_id){
		// department_id is kept locally for getDepartmentID and is also sent as a parameter.
		DepartmentNavigationRequest r = new DepartmentNavigationRequest();
		r.setDepartmentID(department_id);
		r.addParameter("TYPE", REQUEST_TYPE);
		r.addParameter("user_id", user_id);
		r.addParameter("department_id", department_id);
		return r;
	}
}
