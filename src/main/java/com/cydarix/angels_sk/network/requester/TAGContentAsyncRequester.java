/*
 * Downloads each content request's visual content in the background through the controller's
 * cache. On the main thread, it replaces the model's visual contents with those of TAG_CONTENT
 * requests whose TAG exists on the current department's map, then asks the model to display them.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;

import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.TAG;
import com.cydarix.angels_sk.network.ContentRequest;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.TAGContentRequest;

import java.util.Vector;

public class TAGContentAsyncRequester extends AsyncTask<DataAccessController, Integer, DataAccessController> {
	
	@Override
	protected DataAccessController doInBackground(DataAccessController ... v_requests) {
		Vector<MobileRequest> requests = v_requests[0].getRequests();
    	ContentRequest cr;
    	
    	for (int i = 0; i < requests.size(); i++){
    		// Requests that are not content requests are skipped.
    		if (requests.get(i).isContentRequest()){
    			cr = (ContentRequest)requests.get(i);
    			cr.getVisualContent().download(cr.getURL(), v_requests[0].getCache());
    		}
    		if (this.isCancelled()) break;		
    	}
    	return v_requests[0];
	}
	
	@Override
    protected void onPostExecute(DataAccessController dac) {
		Vector<MobileRequest> requests = dac.getRequests();
		TAGContentRequest cr;
		String tag_id;
		TAG tag;
		// Clearing first keeps earlier results from piling up.
		dac.getModel().removeAllVisualContents();
		
		for (int i=0; i<requests.size(); i++){
			if (requests.get(i).getRequestType().equals("TAG_CONTENT")){
				cr = (TAGContentRequest)requests.get(i);
				tag_id = cr.getTAGID();
				tag = dac.getModel().getCurrentDepartment().getMap().getTAG(tag_id);
				// Contents for TAGs not on the current department's map are dropped. Download
				// outcomes are not checked.
				if (tag != null) dac.getModel().addVisualContent(cr.getVisualContent());
				
			}
		}
		dac.getModel().displayVisualContent();		
	}
}
