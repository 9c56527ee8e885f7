/*
 * Runs the logout exchange in the background and applies its result on the main thread, following
 * the same structure as login. Offline, the answer is parsed from offline_xml/logout<user_id>.xml.
 * Online, each LOGOUT request is posted, cached to that file and parsed from it. Here
 * data_not_found is set on any failure. A confirmed logout switches the app back to online mode,
 * logs the action and returns to the first layout.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;
import android.os.Environment;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.network.LogoutRequest;
import com.cydarix.angels_sk.network.MobileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class LogoutAsyncRequester extends AsyncTask<DataAccessController, Integer, DataAccessController> {
	
	private boolean data_not_found;
	
	public LogoutAsyncRequester(){
		this.data_not_found = false;
	}
	
	/**
	 * Resolves offline_xml/logout<user_id>.xml under angels_server. Returns null when the
	 * canonical path leaves offline_xml or cannot be resolved.
	 */
	private File getOutputFile(LogoutRequest r){
		String logout_file = "offline_xml/logout";
		logout_file += r.getUser_id();
		logout_file += ".xml";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot, "angels_server");
		File output_file = new File(file, logout_file);
		File base_dir = new File(file, "offline_xml");
		try {
			String base_path = base_dir.getCanonicalPath() + File.separator;
			if (!output_file.getCanonicalPath().startsWith(base_path)) return null;
		} catch (IOException e) {
			return null;
		}
		return output_file;
	}
	
	/**
	 * A missing or rejected file sets data_not_found. Unlike the online path, a null parse result
	 * is not checked here.
	 */
	private DataAccessController doDescriptionRequests_offline(DataAccessController v) {
Vector<MobileRequest> requests = v.getRequests();
    	
    	for (int i = 0; i < requests.size(); i++){
    		
    		File file = this.getOutputFile((LogoutRequest)requests.get(i));		
    		
    		try {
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
	 * Only LOGOUT requests are sent. The response is cached before parsing, as in login. Any
	 * exception, including a rejected cache path, another status than 200 or an unparsed answer
	 * sets data_not_found.
	 */
	private DataAccessController doDescriptionRequests(DataAccessController v){		
		Vector<MobileRequest> requests = v.getRequests();
		URL s_url = null;
		String params = "";
		HttpURLConnection urlConnection = null;
		
		
		for (int i = 0; i < requests.size(); i++){
			if(requests.get(i).getRequestType().equals("LOGOUT")){
				s_url = requests.get(i).getURL();
				params = requests.get(i).getHTTPParameters();
				try {
					urlConnection = (HttpURLConnection) s_url.openConnection();
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
					urlConnection.setConnectTimeout(30000);
					OutputStream output = urlConnection.getOutputStream();
					output.write(params.getBytes());
					output.close();
					urlConnection.connect();

					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {				
						
						
						InputStream xml_response_stream = (InputStream) urlConnection.getContent();
				
						File response_to_cache = this.getOutputFile((LogoutRequest)v.getRequests().get(i));
						if (response_to_cache == null) throw new FileNotFoundException();
						v.getCache().addResponseCache(response_to_cache, xml_response_stream);
						
						
						try {
							InputStream cached_response_stream =  new FileInputStream(response_to_cache);
							// A null parse result counts as missing data.
							if (requests.get(i).parseXMLResponse(cached_response_stream) == null) this.data_not_found = true;
						} catch (FileNotFoundException e) { this.data_not_found = true; }
					} 
					else this.data_not_found = true;
				} 
				catch (Exception e) { 
					this.data_not_found = true;
				} finally {
					if (urlConnection != null) urlConnection.disconnect();
				}
				// Cancellation is checked only after LOGOUT requests.
				if (this.isCancelled()) break;       
			}
		}
		return v;
	}

	@Override
	protected DataAccessController doInBackground(DataAccessController... v_requests) {
		// Cleared at the start of each run so the flag reflects only this exchange.
		this.data_not_found = false;
		if (MobileRequest.IS_OFFLINE) return this.doDescriptionRequests_offline(v_requests[0]);
		else return this.doDescriptionRequests(v_requests[0]);
	}
	
	@Override
    protected void onPostExecute(DataAccessController result) {
		if (this.data_not_found){
			result.getModel().onDataNotFound(R.string.data_not_found_message);
		}
		else {			
			// Only the first request is inspected. If it parsed but isLoggedOut is false, the
			// model is not notified.
			LogoutRequest r = (LogoutRequest)result.getRequests().get(0);
			if (r.isLoggedOut()){
				
				// IS_OFFLINE is static, so every later request in the process goes over the
				// network.
				MobileRequest.IS_OFFLINE = false;
				
				result.getCache().logUserAction(r.getUser_id(), "LOGOUT", "OK", r.getUser_id());
				
				result.getModel().goToFirstLayout();
			}
		}
	}

}
