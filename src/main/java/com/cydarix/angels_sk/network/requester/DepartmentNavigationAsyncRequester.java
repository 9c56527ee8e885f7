/*
 * Loads navigation data for the current department and applies it to the model: tags with their
 * attached risks, and the department's trainings with their steps and tag requirements.
 * doInBackground takes the offline or online path according to MobileRequest.IS_OFFLINE. The
 * online path posts each description request, passes the reply to the cache under a per-operator,
 * per-department file, and parses it back from that file. In onPostExecute, data_not_found decides
 * between two outcomes. Either the model is updated and the controller's request list is replaced
 * by tag image requests, which are then sent, or the missing-data message is reported.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;
import android.os.Environment;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.entity.DepartmentMap;
import com.cydarix.angels_sk.entity.Risk;
import com.cydarix.angels_sk.entity.RiskCategory;
import com.cydarix.angels_sk.entity.TAG;
import com.cydarix.angels_sk.entity.Training;
import com.cydarix.angels_sk.entity.TrainingSTEP;
import com.cydarix.angels_sk.entity.TrainingTAG;
import com.cydarix.angels_sk.network.DepartmentNavigationRequest;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.TAGImageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class DepartmentNavigationAsyncRequester extends AsyncTask<DataAccessController, Integer, DataAccessController>{

	/**
	 * Set by either background path on any read, network or parse failure, and read only in
	 * onPostExecute; doInBackground clears it at the start of each run.
	 */
	private boolean data_not_found = false;
	
	/**
	 * Joins operator ID and then department ID with no separator, so operator "7" and department
	 * "3" give angels_server/offline_xml/department_navigation73.xml on external storage. Both
	 * paths must build this same name, because the offline path reads what the online path caches.
	 */
	private File getOutputFile(DataAccessController controller){
		String departments_navigation_file = "offline_xml/department_navigation";
		departments_navigation_file += controller.getModel().getLoggedInOperator().getID();
		departments_navigation_file += controller.getModel().getCurrentDepartment().getID();
		departments_navigation_file += ".xml";
		
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot, "angels_server");
		File outputFile = new File(file, departments_navigation_file);
		
		return outputFile;
	}
	
	/**
	 * The file name depends only on operator and department, so each request in the list parses
	 * the same file. A missing file sets the flag, but the loop continues until the end of the
	 * list or a cancel.
	 */
	private DataAccessController doDepartmentNavigationRequests_offline(DataAccessController controller){
		Vector<MobileRequest> requests = controller.getRequests();
		for(int i = 0; i < requests.size(); i ++){
			
			File file = getOutputFile(controller);
			
			InputStream xml_response_stream;
			try {
				xml_response_stream = new FileInputStream(file);
				requests.get(i).parseXMLResponse(xml_response_stream);
			} catch (FileNotFoundException e) {
				
				data_not_found = true;
			}
			
			// Cancellation is checked only between requests, so a parse already under way
			// finishes.
			if(isCancelled()){
				break;
			}
		}
		
		return controller;
	}
	
	/**
	 * Only requests whose isDescriptionRequest is true are sent; other requests are skipped and
	 * never set the flag.
	 */
	private DataAccessController doDepartmentNavigationRequests(DataAccessController controller){
		Vector<MobileRequest> requests = controller.getRequests();
		for(int i = 0; i < requests.size(); i ++){
			
				if(requests.get(i).isDescriptionRequest()){
					URL url;
					String params;
					
					url = requests.get(i).getURL();
					params = requests.get(i).getHTTPParameters();
								
					HttpURLConnection urlConnection = null;
					try{
						urlConnection = (HttpURLConnection) url.openConnection();
						// setDoOutput(true) makes HttpURLConnection send a request body, switching
						// the default GET to POST for the form-encoded parameters.
						urlConnection.setDoOutput(true);
						
						urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						// The length is counted in the platform default charset, the same encoding
						// that write uses below; for example, "a=1&b=2" gives 7.
						urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
						// The 30000 ms limit covers connecting only; no read timeout is set here.
						urlConnection.setConnectTimeout(30000);
						
						// getOutputStream already opens the connection, so the later connect call
						// is ignored.
						OutputStream output = urlConnection.getOutputStream();
						output.write(params.getBytes());
						output.close();
						
						urlConnection.connect();
						// Any status other than 200, a failure or an unparsed answer sets
						// data_not_found.
						if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
							InputStream xml_response_stream = (InputStream)urlConnection.getContent();
							// The reply is handed to the cache together with the path the offline
							// path reads, and parsing then reopens that path instead of reading
							// the network stream.
							File response_to_cache = getOutputFile(controller);
							controller.getCache().addResponseCache(response_to_cache, xml_response_stream);
							
							InputStream cached_response_stream;
							try {
								cached_response_stream = new FileInputStream(response_to_cache);
								// A null result from parseXMLResponse counts as no data, the same
								// as a missing file.
								if(requests.get(i).parseXMLResponse(cached_response_stream) == null)
									data_not_found = true;
							} catch (FileNotFoundException e) {
								data_not_found = true;
							}
							
						}
						else data_not_found = true;
						
						
					}catch(Exception e){
						data_not_found = true;
					} finally {
						if (urlConnection != null)
							urlConnection.disconnect();
					}
					
					if(isCancelled()){
						break;
					}
				}
		}
		
		return controller;
	}

	@Override
	protected DataAccessController doInBackground(DataAccessController... params) {
		data_not_found = false;
		return (MobileRequest.IS_OFFLINE ? doDepartmentNavigationRequests_offline(params[0]) : doDepartmentNavigationRequests(params[0]));
	}
	
	@Override
	protected void onPostExecute(DataAccessController result) {
		// Runs on the UI thread after doInBackground. If nothing was flagged, each navigation
		// result is copied into the department with the matching ID.
		if(!data_not_found){
			Vector<Department> deps = result.getModel().getDepartments();
			Vector<MobileRequest> requests = result.getRequests();
			Vector<RiskCategory> risk_categories = result.getModel().getRiskCategories();
			Vector<TAGImageRequest> tag_images_requests = new Vector<TAGImageRequest>();
			
			for(int i = 0; i < requests.size(); i++){
				// Requests are selected by type string, and the cast below relies on that string
				// matching DepartmentNavigationRequest.
				if(requests.get(i).getRequestType().equals("DEPARTMENT_NAVIGATION")){
					DepartmentNavigationRequest cr = (DepartmentNavigationRequest)requests.get(i);
					
					String department_id = cr.getDepartmentID();
					
					for(int j = 0; j < deps.size(); j++){
					
						// If no department has this ID, nothing is updated, but the action is
						// still logged as OK below.
						if(deps.get(j).getID().equals(department_id)){
							DepartmentMap d_m = deps.get(j).getMap();
							
							int num_tags = cr.getDepartmentTagsNumber(); 
							for(int x = 0; x < num_tags; x++){
								String tag_id = cr.getTagId(x);
								String tag_image_date = cr.getModifiedDateTagImage(x);
								Risk attached_risk =cr.getAttachedRisk(x, risk_categories);
								
								// The tag is fetched only after updateTAG, so setRisk_attached
								// acts on the entry just updated; the risk is resolved against the
								// model's risk categories.
								d_m.updateTAG(tag_id, cr.getTagImagePosition(x), cr.getTagImageLL(x), "");
								TAG t = d_m.getTAG(tag_id);
								t.setRisk_attached(attached_risk);
								
								// One image request per tag, carrying the tag image's modified
								// date. These requests are only queued after all navigation
								// requests are handled.
								TAGImageRequest tag_image_request = new TAGImageRequest();
								tag_image_request.setTAGID(tag_id);
								tag_image_request.setURL(cr.getTagImageURL(x));
								tag_image_request.getVisualContent().setLastModifiedDatetime(tag_image_date);
								
								tag_images_requests.add(tag_image_request);
							}
							
							// Trainings are replaced, not merged: the list is emptied and rebuilt
							// from this reply.
							deps.get(j).getTrainings().clear();
							
							int trainings_numbers = cr.getTrainingsNumber();
							for(int x = 0; x < trainings_numbers; x++){
								String tr_id = cr.getTrainingID(x);
								String tr_name = cr.getTrainingName(x);
								String tr_desc = cr.getTrainingDescription(x);
								
								Training training = new Training(); 
								training.setId(tr_id);
								training.setName(tr_name);
								training.setDescription(tr_desc);
								
								// The returned value is used as a count, bounding the step loop
								// for training x.
								int num_steps = cr.getTrainingStepMessages(x);
								for(int h = 0; h < num_steps; h++){
									int step_number_for_msg = cr.getTrainingStepNumberMessage(x, h);
									String step_number_msg = cr.getTrainingStepMessage(x, h);
									
									TrainingSTEP step = new TrainingSTEP();
									step.setStep_message(step_number_msg);
									step.setStep_number(step_number_for_msg);
									
									training.getStepsInformation().add(step);
								}
								
								int tr_tags = cr.getTrainingTAGSNumber(x);
								for(int h = 0; h < tr_tags; h++){
									String tag_id = cr.getTrainingTAGID(x, h);
									int step = cr.getTrainingTAGStepNumber(x, h);
									String msg = cr.getTrainingTAGMessage(x, h);
									boolean needed = cr.getTrainingTAGNeeded(x, h);
									
									TrainingTAG ttag = new TrainingTAG();
									ttag.setDepartment_tag_id(tag_id);
									ttag.setIs_needed(needed);
									ttag.setMessage(msg);
									ttag.setStep(step);
									
									training.addTAG(ttag);
								}
								
								
								
								deps.get(j).getTrainings().add(training);
							}
							
							
							// Stops at the first department with a matching ID.
							break;
						}
					}
					
					result.getCache().logUserAction(result.getModel().getLoggedInOperator().getID(), "DEPARTMENT_NAVIGATION", "OK", "Selected Department: " + department_id);
				}
			}
			// Dropping the navigation requests first leaves only the collected image requests in
			// the controller's list when sendTAGImagesRequests is called.
			result.getRequests().clear();
			
			for(int i = 0; i < tag_images_requests.size(); i++){
				result.addRequest(tag_images_requests.get(i));
			}
			
			result.sendTAGImagesRequests();
			
		} else {
			result.getModel().onDataNotFound(R.string.data_not_found_message);
		}
	}
	
}
