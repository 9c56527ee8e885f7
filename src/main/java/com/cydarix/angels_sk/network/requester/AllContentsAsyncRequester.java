/*
 * Downloads the visual content of every queued content request on a background thread, then writes
 * the resulting local file paths into the model on the UI thread. The controller passed to execute
 * is read from v_requests[0] and handed on to onPostExecute, so its request list must already be
 * filled before the task starts. A "DEPARTMENT_MAP" request sets a department's map image, and a
 * TAGImageRequest sets the icon of the tag with the same ID. After that, the task switches
 * requests to offline mode, clears the queue and shows the hospital list.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;

import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.entity.Hospital;
import com.cydarix.angels_sk.entity.TAG;
import com.cydarix.angels_sk.network.ContentRequest;
import com.cydarix.angels_sk.network.DepartmentMapRequest;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.TAGImageRequest;

import java.util.Vector;

public class AllContentsAsyncRequester extends AsyncTask<DataAccessController, Integer, DataAccessController> {
	
	@Override
    protected DataAccessController doInBackground(DataAccessController... v_requests) {
		ContentRequest cr;
		Vector<MobileRequest> requests;
		int i;
		
		requests = v_requests[0].getRequests();
		for (i = 0; i < requests.size(); i ++) {
			if (requests.get(i).isContentRequest()) {
				cr = (ContentRequest)(requests.get(i));
				// Each download is stored through the controller's cache. onPostExecute reads the
				// stored path back with getContentFilepath.
				cr.getVisualContent().download(cr.getURL(), v_requests[0].getCache());
			}
			// Cancellation is checked only between downloads. A cancelled AsyncTask does not run
			// onPostExecute, so the model stays unchanged.
			if (isCancelled()) break;
		}
		
		return v_requests[0];
	}
	
	
	@Override
	protected void onPostExecute(DataAccessController dac) {
		Vector<Hospital> hospitals;
		Vector<Department> deps;
		Vector<TAG> dep_tags;
		DepartmentMapRequest cr;
		String dep_id, tag_map_image_file;
		TAGImageRequest tr;
		String tag_id;
		Vector<MobileRequest> requests;
		int i, j, x, k;
		
		hospitals = dac.getModel().getHospitals();
		
		requests = dac.getRequests();
		for (i = 0; i < requests.size(); i ++) {
			if (requests.get(i).getRequestType().equals("DEPARTMENT_MAP")) {
				cr = (DepartmentMapRequest) requests.get(i);
				
				dep_id = cr.getDepartmentID();
				tag_map_image_file = cr.getVisualContent().getContentFilepath();
				
				for (j = 0; j < hospitals.size(); j ++) {
					deps = hospitals.get(j).getDepartments();
					for (x = 0; x < deps.size(); x ++) {
						if (deps.get(x).getID().equals(dep_id)) {
							deps.get(x).getMap().setMap_image(tag_map_image_file); 
							
							// This break leaves only the department loop. The search goes on in
							// the remaining hospitals, so a matching department in each hospital
							// is updated.
							break;
						}
					}
				}
				
			} else if (requests.get(i).getRequestType().equals(TAGImageRequest.REQUEST_TYPE)) {
				tr = (TAGImageRequest) requests.get(i);
				
				tag_id = tr.getTAGID();
				tag_map_image_file = tr.getVisualContent().getContentFilepath();
				
				for (j = 0; j < hospitals.size(); j ++) {
					deps = hospitals.get(j).getDepartments();
					for (x = 0; x < deps.size(); x ++) {
						dep_tags = deps.get(x).getMap().getDepartment_tags();
						for (k = 0; k < dep_tags.size(); k ++) {
							if (dep_tags.get(k).getID().equals(tag_id)) {
								dep_tags.get(k).setIconURL(tag_map_image_file); 
								
								// This break stops only the scan of this department's tags. Tags
								// with the same ID in other departments or hospitals are still
								// updated.
								break;
							}
						}
					}
				}
				
			}
		}
		
		// The flag is static, so from here on every MobileRequest in the app uses the cache
		// instead of the server.
		MobileRequest.IS_OFFLINE = true;
		dac.getRequests().clear(); // svuota la lista delle richieste completate
		dac.getModel().goToHospitalsList(); // torna alla lista degli ospedali
		
	}

}
