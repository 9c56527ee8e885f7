/*
 * Runs the login exchange on a background thread, then turns the parsed answer into the app's
 * model on the main thread. Offline, each request is parsed from a per-user XML file under
 * angels_server/offline_xml on external storage. Online, each LOGIN request is posted as form
 * data, its answer is stored at that same path through the cache, and it is then parsed from the
 * stored file. The data_not_found flag is reset in doInBackground, set only by the offline reader,
 * and read in onPostExecute. After a successful online sign-in, onPostExecute builds hospitals,
 * departments, trainings and TAGs, writes the cache files, then replaces the controller's requests
 * with map, TAG image and TAG content downloads and sends them.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.AudioContent;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.entity.DepartmentMap;
import com.cydarix.angels_sk.entity.Hospital;
import com.cydarix.angels_sk.entity.ImageContent;
import com.cydarix.angels_sk.entity.Operator;
import com.cydarix.angels_sk.entity.Risk;
import com.cydarix.angels_sk.entity.RiskCategory;
import com.cydarix.angels_sk.entity.TAG;
import com.cydarix.angels_sk.entity.TextContent;
import com.cydarix.angels_sk.entity.ThreeDContent;
import com.cydarix.angels_sk.entity.Training;
import com.cydarix.angels_sk.entity.TrainingSTEP;
import com.cydarix.angels_sk.entity.TrainingTAG;
import com.cydarix.angels_sk.entity.VideoContent;
import com.cydarix.angels_sk.entity.VisualContent;
import com.cydarix.angels_sk.network.ContentRequest;
import com.cydarix.angels_sk.network.DepartmentMapRequest;
import com.cydarix.angels_sk.network.LoginRequest;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.TAGContentRequest;
import com.cydarix.angels_sk.network.TAGImageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class LoginAsyncRequester extends AsyncTask<DataAccessController, Integer, DataAccessController> {
	/**
	 * Set only when an offline answer file is missing or its path is rejected. Online failures are
	 * just logged and leave it false.
	 */
	private boolean data_not_found;
	
	public LoginAsyncRequester(){
		this.data_not_found = false;
	}
	
	/**
	 * Resolves angels_server/offline_xml/login<userTagID>.xml under the external storage root,
	 * e.g. tag ID "42" gives .../offline_xml/login42.xml. Returns null if the canonical path
	 * leaves the offline_xml directory (an ID with "../" segments, say) or cannot be resolved.
	 */
	private File getOutputFile(LoginRequest r){
		String login_file = "offline_xml/login";
		login_file += r.getUserTagID();
		login_file += ".xml";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot, "angels_server");
		File output_file = new File(file, login_file);
		File base_dir = new File(file, "offline_xml");
		try {
			String base_path = base_dir.getCanonicalPath() + File.separator;
			// The trailing separator keeps a sibling directory such as offline_xml2 from passing
			// the prefix test.
			if (!output_file.getCanonicalPath().startsWith(base_path)) return null;
		} catch (IOException e) {
			return null;
		}
		return output_file;
	}
	
	
	/**
	 * Casts every request to LoginRequest, so the vector must hold only login requests. A missing
	 * file marks data_not_found and the loop moves on to the next request. The parse result is not
	 * checked.
	 */
	private DataAccessController doDescriptionRequests_offline(DataAccessController v){		
		Vector<MobileRequest> requests = v.getRequests();
    	
    	for (int i = 0; i < requests.size(); i++){
    		
    		File file = this.getOutputFile((LoginRequest)v.getRequests().get(i));		
    		
    		try {
    			// Makes a rejected path end the same way as a missing file.
    			if (file == null) throw new FileNotFoundException();
    			InputStream xml_response_stream =  new FileInputStream(file);
    			requests.get(i).parseXMLResponse(xml_response_stream);
    			
    		} catch (FileNotFoundException e) {
    			this.data_not_found = true;
    		}   			  
    		
    		
    		if (this.isCancelled()) break;		
    	}
    	return v;
	}
	
	/**
	 * Only requests whose type is "LOGIN" are sent; the others are skipped before any cast. The
	 * answer is re-read from the cache file rather than the socket, so a later offline run parses
	 * the same bytes. Non-200 statuses and exceptions are only logged and data_not_found stays
	 * false, so onPostExecute still reads request 0.
	 */
	private DataAccessController doDescriptionRequests(DataAccessController v){		
		Vector<MobileRequest> requests = v.getRequests();
    	URL s_url = null;
    	String params = "";
    	HttpURLConnection urlConnection = null;
    	
    	
    	for (int i = 0; i < requests.size(); i++){
    		if(requests.get(i).getRequestType().equals("LOGIN")){
    			s_url = requests.get(i).getURL();
    			params = requests.get(i).getHTTPParameters();
    			try {
    				urlConnection = (HttpURLConnection) s_url.openConnection();
    				urlConnection.setDoOutput(true);
    				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    				// The length is counted on the same default-charset bytes that are written
    				// below, so the header and the body agree.
    				urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
    				// 30000 ms is a 30 s connect limit. No read timeout is set, so a stalled
    				// answer can block this background task.
    				urlConnection.setConnectTimeout(30000);
    				OutputStream output = urlConnection.getOutputStream();
    				output.write(params.getBytes());
    				output.close();
    				urlConnection.connect();

    				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {				
    					
    					
    					InputStream xml_response_stream = (InputStream) urlConnection.getContent();
    					
    					File response_to_cache = this.getOutputFile((LoginRequest)v.getRequests().get(i));
    					// This exception falls through to the outer catch, which logs it and skips
    					// parsing for this request.
    					if (response_to_cache == null) throw new FileNotFoundException();
    					v.getCache().addResponseCache(response_to_cache, xml_response_stream);
    					
    				
    					try {
    						InputStream cached_response_stream =  new FileInputStream(response_to_cache);
    						requests.get(i).parseXMLResponse(cached_response_stream);
    					} catch (FileNotFoundException e) {}   		
    				} 
    			} 
    			catch (Exception e) 	{ 
    				Log.i("ANGELS_LOGIN", "ERROR LOGIN", e);
    			} finally {
    				// Runs for every attempted request, including failed ones.
    				if (urlConnection != null) urlConnection.disconnect();
    			}
    			// Cancellation is checked only after LOGIN requests.
    			if (this.isCancelled()) break;       
    		}
    	}
    	return v;
	}
	

	@Override
	protected DataAccessController doInBackground(DataAccessController ... v_requests) {
		this.data_not_found = false;
		// Only the first controller passed to execute is used.
		if (MobileRequest.IS_OFFLINE) return this.doDescriptionRequests_offline(v_requests[0]);
		else return this.doDescriptionRequests(v_requests[0]);
	}
	
	@Override
    protected void onPostExecute(DataAccessController result) {
		if (this.data_not_found){
			result.getModel().onDataNotFound(R.string.data_not_found_message);
		}
		else {
			LoginRequest r = (LoginRequest)result.getRequests().get(0);
			
			//Sign in the operator
			if (r.isLoggedIn()){					
				String alert = r.getAlertMessage();
				Operator new_operator = new Operator();
				new_operator.setID(r.getUserId());
				new_operator.setFirst_name(r.getFirstName());
				new_operator.setLast_name(r.getLastName());
				result.getModel().operatorSignIn(new_operator, alert);
				
				//Add the hospitals to the model
				Vector<String[]> resources = r.getHospitalsResources();
				// The request list is cleared early. The parsed data stays reachable through the
				// local r.
				result.getRequests().clear();
				int i;
				for (i=0; i<resources.size(); i++){
					
					Hospital d = new Hospital();
					d.setId(resources.get(i)[0]);
					d.setName(resources.get(i)[1]);
					result.getModel().addAvailableHospitals(d);
					
				}
				
				// The login is recorded before the log file path is handed to the uploader.
				result.getCache().logUserAction(new_operator.getID(), "LOGIN", "OK", new_operator.getID());
				
				if (!MobileRequest.IS_OFFLINE){
					//Upload the log file on the server					
					String user_log_file = result.getCache().getUserLogFile(new_operator.getID());
					new LogUploaderAsyncRequester().execute(user_log_file);
				}
				
				
				// Offline, the flow stops after the hospitals. No departments, TAGs, downloads or
				// cache files are built here.
				if (MobileRequest.IS_OFFLINE){
					result.getModel().goToHospitalsList();
					return;
				}
				//Build the set of requests to be performed
				Vector<ContentRequest> requests_contents = new Vector<ContentRequest>();
				
				//Add the downloading of the department maps			
				String dep_id, dep_map, last_modified_date, dep_name, dep_desc, tr_id, tr_name, tr_desc, h_id;
				int num_steps, h, tr_tags, num_trainings, step_number;
				String msg, tr_tagid, tr_msg, tag_id, tag_image, tag_image_date;
				String size, north_angle, content_url, content_type;
				String[] map_size;
				Department dep;
				DepartmentMap dep_map_obj;
				Training training;
				TrainingSTEP step;
				TrainingTAG tr_tag;
				DepartmentMapRequest dmr;
				Risk attached_risk;
				
				
				int deps_number = r.getDepartmentsNumber();				
				int j,x,tags_number,deps_number_inhospital;

				
				for (i=0; i<deps_number; i++){
					dep_id = r.getDepartmentID(i);
					dep_map = r.getDepartmentMap(i);
					last_modified_date = r.getModifiedDateDepartmentMap(i);
					
					dep_name = r.getDepartmentName(i);
					dep_desc = r.getDepartmentDescription(i);
					size = r.getDepartmentSize(i);
					// Size is "width;length", e.g. "12.5;30" gives width 12.5 and length 30. A
					// value without ';' or with non-numeric parts throws on the UI thread.
					map_size = size.split(";");
					north_angle = r.getDepartmentNorthAngle(i);
					h_id = r.getDepartmentHospitalID(i);
					
					dep = new Department();
					dep.setID(dep_id);
					dep.setName(dep_name);
					dep.setDescription(dep_desc);
					
					dep_map_obj = new DepartmentMap();
					dep_map_obj.setLength(Float.parseFloat(map_size[1]));
					dep_map_obj.setWidth(Float.parseFloat(map_size[0]));
					dep_map_obj.setNorth_angle(Double.parseDouble(north_angle));
					dep.setMap(dep_map_obj);
					
					//Set up the map for download
					dmr = new DepartmentMapRequest();
					// Each department queues one map download, carrying the server's modified date
					// on its visual content.
					dmr.setDepartmentID(dep_id);
					dmr.setURL(dep_map);
					dmr.getVisualContent().setLastModifiedDatetime(last_modified_date);
					requests_contents.add(dmr);
					
					//Set up the trainings					
					num_trainings = r.getDepartmentTrainingsNumbers(i);
					
					for (j=0; j<num_trainings; j++){
						
						tr_id = r.getTrainingID(i, j);
						tr_name = r.getTrainingName(i, j);
						tr_desc = r.getTrainingDescription(i, j);
						
						//Adding the training to the department
						training = new Training();
						training.setId(tr_id);
						training.setName(tr_name);
						training.setDescription(tr_desc);
						
						//Setting up the number messages of the training
						num_steps = r.getTrainingStepMessages(i, j);
						// Each step message is paired with its step number. h is reused for the
						// TAG loop below.
						for (h = 0; h<num_steps; h++){
							step_number = r.getTrainingStepNumberMessage(i, j, h);
							msg = r.getTrainingStepMessage(i, j, h);
							step = new TrainingSTEP();
							step.setStep_message(msg);
							step.setStep_number(step_number);
							
							training.getStepsInformation().add(step);
						}
						
						//Setting up the tags associated to the current training
						tr_tags = r.getTrainingTAGSNumber(i, j);
						
						// Training TAGs reference department TAG ids by step and flag whether they
						// are needed.
						for (h=0; h<tr_tags; h++){
							tr_tagid = r.getTrainingTAGID(i, j, h);
							step_number = r.getTrainingTAGStepNumber(i, j, h);
							boolean tr_needed = r.getTrainingTAGNeeded(i, j, h);
							tr_msg = r.getTrainingTAGMessage(i, j, h);
							//Add the tag to the training
							
							tr_tag = new TrainingTAG();
							tr_tag.setDepartment_tag_id(tr_tagid);
							tr_tag.setIs_needed(tr_needed);
							tr_tag.setMessage(tr_msg);
							tr_tag.setStep(step_number);
							training.addTAG(tr_tag);							
						}
						
						dep.getTrainings().add(training);
						
						
					}
					
					
					//Add the department to the hospital
					deps_number_inhospital = result.getModel().getHospitals().size();
					for (j=0; j<deps_number_inhospital; j++){
						if (result.getModel().getHospitals().get(j).getId().equals(h_id)){
							result.getModel().getHospitals().get(j).addDepartment(dep);
							break;
						}
					}
					
				}
				
				
				//Add the TAGs to the maps
				Vector<RiskCategory> risk_categories = result.getModel().getRiskCategories();
				tags_number = r.getTagsNumber();
			
				String tag_dep_id;
				double[] tag_attrs;
				TAGImageRequest tag_image_request;
				// An image download is queued for every TAG, whether or not its department is
				// found. The break leaves only the department loop, so matching departments in
				// later hospitals also receive the TAG.
				for (i=0; i<tags_number; i++){
					tag_id = r.getTAGID(i);
					attached_risk = r.getAttachedRisk(i,risk_categories);
					tag_image = r.getTAGImage(i);
					tag_dep_id = r.getTAGDepartmentID(i);
					tag_attrs = r.getTagImagePosition(i);
					tag_image_date = r.getModifiedDateTagImage(i);

					tag_image_request = new TAGImageRequest();
					tag_image_request.setTAGID(tag_id);
					tag_image_request.setURL(tag_image);
					tag_image_request.getVisualContent().setLastModifiedDatetime(tag_image_date);
					requests_contents.add(tag_image_request);
					
					for (j=0; j<result.getModel().getHospitals().size(); j++){
						Vector<Department> deps = result.getModel().getHospitals().get(j).getDepartments();
						for (x=0; x<deps.size(); x++){
							if (deps.get(x).getID().equals(tag_dep_id)){
								//Do THE TAG INSERTION
								deps.get(x).getMap().updateTAG(tag_id, tag_attrs, new double[2], "");
								
								TAG t = deps.get(x).getMap().getTAG(tag_id);
								t.setRisk_attached(attached_risk);
								
								break;
							}
							
						}
					}
				}
				
				
				//Add the downloading of the TAG contents
				Vector<String[]> tag_content;
				VisualContent c;
				TAGContentRequest rr;
				int parameters_set;
				
				int tag_contents_number = r.getTagContentsNumber();
				// Each content is a list of name/value pairs. The loop keeps uri, type and tag_id,
				// and stops after three matches. Repeated keys also count:
				// [uri,a],[uri,b],[type,TEXT] stops with tag_id still "".
				for (i=0; i<tag_contents_number; i++){
					parameters_set = 0;
					content_type = "";
					tag_id = "";
					content_url = "";
					
					tag_content = r.getTAGContentsToDownload(i);
					for (x=0; x<tag_content.size(); x++){
						String[] par = tag_content.get(x);
						
						if (par[0].equals("uri")){
							content_url = par[1];
							parameters_set++;
						}
						else if (par[0].equals("type")){
							content_type = par[1];
							parameters_set++;
						}
						else if (par[0].equals("tag_id")){
							tag_id = par[1];
							parameters_set++;
						}
						
						if (parameters_set == 3) break;	
					}
					
					c = null;
					// Type matching is case-sensitive. An unknown type leaves c null, and no
					// download is queued.
					if (content_type.equals("TEXT")) c = new TextContent(tag_content);
					else if (content_type.equals("IMAGE")) c = new ImageContent(tag_content);
					else if (content_type.equals("VIDEO")) c = new VideoContent(tag_content);
					else if (content_type.equals("AUDIO")) c = new AudioContent(tag_content);
					else if (content_type.equals("3D")) c = new ThreeDContent(tag_content);
					
					if (c!=null) {
						rr = new TAGContentRequest(tag_id);
						rr.setURL(content_url);
						rr.setVisualContent(c);	
						requests_contents.add(rr);
						
					}
				}
				
				
				
				//Write the cache files
				result.getCache().writeCacheFiles(result.getModel(),r.getXmlResponse());		
				
				//Send the requests for the downloading of all the visual contents				
				result.getRequests().clear();
				for (i=0; i<requests_contents.size(); i++) result.addRequest(requests_contents.get(i));
				result.sendAllContentRequests();
			}
			else {
				// Reached when the answer parsed but the operator was not logged in.
				result.getModel().operatorSignInError();
			}
		}
	}
}
