/*
 * Loads the department list for the current hospital, either from the server or from a file cached
 * per hospital and operator, and rebuilds the hospital's departments from it. doInBackground picks
 * the path by MobileRequest.IS_OFFLINE. The online path posts each DEPARTMENTS_REQUEST, hands the
 * reply to the cache under that file and parses it back from the file. In onPostExecute,
 * data_not_found decides between two outcomes. Either the departments are rebuilt and one
 * DepartmentMapRequest per department is queued and sent, or the missing-data message is reported.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;
import android.os.Environment;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.entity.DepartmentMap;
import com.cydarix.angels_sk.entity.Hospital;
import com.cydarix.angels_sk.network.DepartmentMapRequest;
import com.cydarix.angels_sk.network.DepartmentsRequest;
import com.cydarix.angels_sk.network.MobileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class DepartmentsListAsyncRequester extends AsyncTask<DataAccessController, Integer, DataAccessController>{
	
	/**
	 * Set by either background path on any failure and read only in onPostExecute; cleared at the
	 * start of each doInBackground.
	 */
	private boolean data_not_found = false;
	
	/**
	 * Hospital ID comes before operator ID, with no separator, so hospital "2" and operator "7"
	 * give angels_server/offline_xml/departments_list27.xml on external storage.
	 */
	private File getOutputFile(DataAccessController controller){
		String departments_list_file = "offline_xml/departments_list";
		departments_list_file += controller.getModel().getCurrentHospital().getId();
		departments_list_file += controller.getModel().getLoggedInOperator().getID();
		departments_list_file += ".xml";
		
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot, "angels_server");
		File outputFile = new File(file, departments_list_file);
		
		return outputFile;
	}
	
	/**
	 * The file name does not depend on the request, so each request in the list parses the same
	 * cached file; a missing file sets the flag and the loop goes on.
	 */
	private DataAccessController doDepartmentsListRequests_offline(DataAccessController controller){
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
			
			if(isCancelled()){
				break;
			}
		}
		
		return controller;
	}
	
	/**
	 * Only DEPARTMENTS_REQUEST requests are posted. Each is sent as a form body with a 30-second
	 * connect timeout, and its reply is cached to the file and then parsed back from it.
	 */
	private DataAccessController doDepartmentsListRequests(DataAccessController controller){
		Vector<MobileRequest> requests = controller.getRequests();
		for(int i = 0; i < requests.size(); i ++){
			
				if(requests.get(i).getRequestType().equals("DEPARTMENTS_REQUEST")){
					URL url;
					String params;
					
					url = requests.get(i).getURL();
					params = requests.get(i).getHTTPParameters();
								
					HttpURLConnection urlConnection = null;
					try{
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setDoOutput(true);
						
						urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
						urlConnection.setConnectTimeout(30000);
						
						OutputStream output = urlConnection.getOutputStream();
						output.write(params.getBytes());
						output.close();
						
						urlConnection.connect();
						if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
							InputStream xml_response_stream = (InputStream)urlConnection.getContent();
							File response_to_cache = getOutputFile(controller);
							controller.getCache().addResponseCache(response_to_cache, xml_response_stream);
							
							InputStream cached_response_stream;
							try {
								cached_response_stream = new FileInputStream(response_to_cache);
								// A null parse result counts as no data.
								if(requests.get(i).parseXMLResponse(cached_response_stream) == null)
									data_not_found = true;
							} catch (FileNotFoundException e) {
								data_not_found = true;
							}
							
						}
						else data_not_found = true;
						
						
					}catch(Exception e){
						// A failed request is reported like missing data and keeps the departments.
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
		return (MobileRequest.IS_OFFLINE ? doDepartmentsListRequests_offline(params[0]) : doDepartmentsListRequests(params[0]));
	}
	
	@Override
	protected void onPostExecute(DataAccessController result) {
		// The hospital's departments are cleared first, so afterwards the list holds only
		// departments built from this reply.
		if(!data_not_found){
			Hospital h = result.getModel().getCurrentHospital();
			
			h.getDepartments().clear();
			Vector<MobileRequest> requests = result.getRequests();
			
			Vector<DepartmentMapRequest> dmrs = new Vector<DepartmentMapRequest>();
			for(int i = 0; i < requests.size(); i++){
				if(requests.get(i).getRequestType().equals("DEPARTMENTS_REQUEST")){
					DepartmentsRequest cr = (DepartmentsRequest)requests.get(i);
					
					// Each resource array is read by position: 0 is the ID, 1 the map image URL, 2
					// the name, 3 the description, 4 the size as width;length, 5 the north angle,
					// and 6 and 7 the centre latitude and longitude.
					Vector<String[]> departments = cr.getDepartmentsResources();
					for(int j = 0; j < departments.size(); j++){
						Department new_dep = new Department();
						new_dep.setID(departments.get(j)[0]);
						new_dep.setName(departments.get(j)[2]);
						new_dep.setDescription(departments.get(j)[3]);
						
						// For example, "12.5;30" gives width 12.5 and length 30. A value without
						// ';' makes map_size[1] throw ArrayIndexOutOfBoundsException, and a
						// non-numeric part makes parseFloat throw NumberFormatException.
						String[] map_size = departments.get(j)[4].split(";");
						
						DepartmentMap dep_map = new DepartmentMap();
						dep_map.setLength(Float.parseFloat(map_size[1]));
						dep_map.setWidth(Float.parseFloat(map_size[0]));
						dep_map.setNorth_angle(Double.parseDouble(departments.get(j)[5]));
						
						dep_map.lat_center = Double.parseDouble(departments.get(j)[6]);
						dep_map.lng_center = Double.parseDouble(departments.get(j)[7]);
						
						new_dep.setMap(dep_map);
						
						dep_map.setMap_image(departments.get(j)[1]);
						
						
						
						h.addDepartment(new_dep);
						
						// Index j links the modified date to the j-th department of this same
						// reply.
						String last_modified_date = cr.getModifiedDateDepartmentMap(j);
						
						// One map request per department, keyed by the department ID and carrying
						// the map image URL and its modified date.
						DepartmentMapRequest dmr = new DepartmentMapRequest();
						dmr.setDepartmentID(new_dep.getID());
						dmr.setURL(departments.get(j)[1]);
						dmr.getVisualContent().setLastModifiedDatetime(last_modified_date);
						
						dmrs.add(dmr);
						
					}
					
					// Logged once for each department request handled.
					result.getCache().logUserAction(result.getModel().getLoggedInOperator().getID(), "DEPARTMENTS_REQUEST", "OK", "Selected hospital: " + h.getName());
				}
			}

			// The department requests are dropped first, so the controller's list holds only the
			// map requests when sendDepartmentsMapRequest is called.
			result.getRequests().clear();
			
			for(int j = 0; j < dmrs.size(); j++)
				result.addRequest(dmrs.get(j));
			
			result.sendDepartmentsMapRequest();
		} else {
			result.getModel().onDataNotFound(R.string.data_not_found_message);
		}
	}

}
