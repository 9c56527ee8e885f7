/*
 * Runs the same background download loop as the all-contents requester, but on completion it
 * applies only "DEPARTMENT_MAP" results. Each result goes to the model's current department list.
 * The task then clears the controller's queue and shows the departments list. IS_OFFLINE is left
 * unchanged.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;

import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.network.ContentRequest;
import com.cydarix.angels_sk.network.DepartmentMapRequest;
import com.cydarix.angels_sk.network.MobileRequest;

import java.util.Vector;

public class DepartmentMapsAsyncRequester extends AsyncTask<DataAccessController, Integer, DataAccessController> {
	
	
	@Override
    protected DataAccessController doInBackground(DataAccessController... v_requests) {
		ContentRequest cr;
		Vector<MobileRequest> requests;
		int i;
		
		requests = v_requests[0].getRequests();
		for (i = 0; i < requests.size(); i ++) {
			if (requests.get(i).isContentRequest()) {
				cr = (ContentRequest)(requests.get(i));
				cr.getVisualContent().download(cr.getURL(), v_requests[0].getCache());
			}
			// Cancellation is checked after each request. When it is cancelled, onPostExecute is
			// skipped, so the queue is not cleared.
			if (isCancelled()) break;
		}
		
		return v_requests[0];
	}
	
	@Override
	protected void onPostExecute(DataAccessController dac) {
		Vector<Department> deps;
		DepartmentMapRequest cr;
		int j;
		String dep_id, tag_map_image_file;
		
		deps = dac.getModel().getDepartments();
		
		Vector<MobileRequest> requests = dac.getRequests();
		for (int i = 0; i < requests.size(); i ++) {
			if (requests.get(i).getRequestType().equals("DEPARTMENT_MAP")) {
				cr = (DepartmentMapRequest) requests.get(i);
				
				dep_id = cr.getDepartmentID();
				tag_map_image_file = cr.getVisualContent().getContentFilepath();
				
				for (j = 0; j < deps.size(); j ++) {
					if (deps.get(j).getID().equals(dep_id)) {
						deps.get(j).getMap().setMap_image(tag_map_image_file); 
						
						// Only the first department with a matching ID gets the map image path,
						// because department IDs in this list are treated as unique.
						break;
					}
				}
				
			}
		}
		// elimino tutte le richieste dei contenuti e torno alla lista dei reparti
		dac.getRequests().clear();
		dac.getModel().goToDepartmentsList();
		
	}

}
