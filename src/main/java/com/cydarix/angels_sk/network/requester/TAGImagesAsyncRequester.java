/*
 * Downloads the visual content of each content request in the controller's list on the background
 * thread, then on the UI thread copies each TAG request's downloaded file path into the icon URL
 * of the matching TAG on every department map. It then clears the request list and asks the model
 * to show department navigation.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;

import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.entity.TAG;
import com.cydarix.angels_sk.network.ContentRequest;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.TAGImageRequest;

import java.util.Vector;

public class TAGImagesAsyncRequester extends AsyncTask<DataAccessController,Integer,DataAccessController>
{
	protected DataAccessController doInBackground(DataAccessController... v_requests) 
	{
		Vector<MobileRequest> requests = v_requests[0].getRequests();
		for(int i=0;i<requests.size();i++)
		{
			if(requests.get(i).isContentRequest())
			{
				ContentRequest cr = (ContentRequest)requests.get(i);
				// Each content object downloads its own file through the controller's cache;
				// requests that are not content requests are skipped.
				cr.getVisualContent().download(cr.getURL(), v_requests[0].getCache());
			}
			if(this.isCancelled())break;
		}
		return v_requests[0];
	}
	protected void onPostExecute(DataAccessController dac) 
	{
		Vector<Department> deps = dac.getModel().getDepartments();
		
		Vector<MobileRequest> requests = dac.getRequests();
		for(int i=0;i<requests.size();i++)
		{
			// Only "TAG" requests are cast to TAGImageRequest and applied to the maps.
			if(requests.get(i).getRequestType().equals("TAG"))
			{
				TAGImageRequest cr = (TAGImageRequest)requests.get(i);
				String tag_id = cr.getTAGID();
				String tag_map_image_file = cr.getVisualContent().getContentFilepath();
				
				for(int j=0;j<deps.size();j++)
				{
					Vector<TAG> dep_tags = deps.get(j).getMap().getDepartment_tags();
					for(int k=0;k<dep_tags.size();k++)
					{
						if(dep_tags.get(k).getID().equals(tag_id))
						{
							dep_tags.get(k).setIconURL(tag_map_image_file);
							// Stops at the first match within one department, but the outer loop
							// still checks the other departments, so a TAG ID found on several
							// maps is updated on each.
							break;
						}
					}
				}
			}
		}
		// Cleared before navigating so these requests are not handled again.
		dac.getRequests().clear();
		dac.getModel().goToDepartmentNavigation();
	}
}
