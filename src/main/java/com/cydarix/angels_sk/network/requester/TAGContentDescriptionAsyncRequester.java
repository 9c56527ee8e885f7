/*
 * Runs TAG content description requests off the UI thread, in one of two ways: it reads XML
 * answers cached earlier on external storage (offline), or it POSTs each request, writes the reply
 * to the same cache file and parses it from there. getOutputFile gives both paths the same file
 * name, so an answer cached online is the one read offline. data_not_found is cleared in
 * doInBackground, set on any missing file or failed request, and read in onPostExecute. If nothing
 * failed, each described content entry becomes a TAGContentRequest, these replace the controller's
 * request list and sendTAGContentRequests is called; otherwise the model is told the data was not
 * found.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;
import android.os.Environment;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.AudioContent;
import com.cydarix.angels_sk.entity.ImageContent;
import com.cydarix.angels_sk.entity.TextContent;
import com.cydarix.angels_sk.entity.ThreeDContent;
import com.cydarix.angels_sk.entity.VideoContent;
import com.cydarix.angels_sk.entity.VisualContent;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.TAGContentDescriptionRequest;
import com.cydarix.angels_sk.network.TAGContentRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class TAGContentDescriptionAsyncRequester extends AsyncTask<DataAccessController,Integer,DataAccessController>
{
	/**
	 * Set on the background thread when an offline file is missing or a request fails, and read
	 * in onPostExecute to choose between sending content requests and reporting missing data.
	 */
	private boolean data_not_found = false;
	
	

	/**
	 * Builds <external storage>/angels_server/offline_xml/tag + operator ID + TAG ID + ".xml" with
	 * no separator between the IDs; e.g. operator "7" and TAG "12" give
	 * angels_server/offline_xml/tag712.xml.
	 */
	private File getOutputFile(DataAccessController v,TAGContentDescriptionRequest r)
	{
		String tag_file = "offline_xml/tag";
		tag_file += v.getModel().getLoggedInOperator().getID();
		tag_file += r.getTAGID();
		tag_file += ".xml";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot,"angels_server");
		File output_file = new File(file,tag_file);
		return output_file;
	}
	/**
	 * Casts every request to TAGContentDescriptionRequest, so the list must hold only those; a
	 * missing file sets the flag but the loop still goes on to the next request, stopping early
	 * only on cancellation.
	 */
	private DataAccessController doTAGContentsRequests_offline(DataAccessController v)
	{
		Vector<MobileRequest> requests = v.getRequests();
		for(int i=0;i<requests.size();i++)
		{
			File file = getOutputFile(v,(TAGContentDescriptionRequest)requests.get(i));
			try
			{
				InputStream xml_response_stream = new FileInputStream(file);
				requests.get(i).parseXMLResponse(xml_response_stream);
			}
			catch(FileNotFoundException e)
			{
				data_not_found = true;
			}
			if(this.isCancelled())break;
		}
		return v;
	}
	/**
	 * Requests that are not description requests are skipped and stay in the list untouched.
	 */
	private DataAccessController doTAGContentsRequests(DataAccessController v)
	{
		Vector<MobileRequest> requests = v.getRequests();
		for(int i=0;i<requests.size();i++)
		{
			if(requests.get(i).isDescriptionRequest())
			{
				URL s_url = requests.get(i).getURL();
				String params = requests.get(i).getHTTPParameters();
				HttpURLConnection urlConnection = null;

				try 
				{ 
					
					urlConnection = (HttpURLConnection)s_url.openConnection();
		            urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// The length is the byte count of params in the default charset, the same
					// encoding written to the body below, so the two agree.
					urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
					// 30000 ms, i.e. a 30 second limit for opening the connection.
					urlConnection.setConnectTimeout(30000);
					
					OutputStream output = urlConnection.getOutputStream();
					
					output.write(params.getBytes());
                	
                	output.close();
					
				 	urlConnection.connect();
				 	// Any status other than 200 writes no cache file and sets data_not_found, as
				 	// a failure or an unparsed answer does.
				 	if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				 	{
				 		InputStream xml_response_stream = (InputStream) urlConnection.getContent();

				        // v.getRequests() is the same vector as requests, so this is the request
				        // being handled.
				        File response_to_cache = getOutputFile(v,(TAGContentDescriptionRequest)v.getRequests().get(i));
				        
				        // the response is cached on file and then parsed from there
				        v.getCache().addResponseCache(response_to_cache, xml_response_stream);
				 		
				        try
				        {
				        	InputStream cached_response_stream = new FileInputStream(response_to_cache);
				        	// A null parse result counts as missing data, just like a missing
				        	// file.
				        	if(requests.get(i).parseXMLResponse(cached_response_stream) == null)
				        		data_not_found = true;
				        }
				        catch(FileNotFoundException e)
				        {
				        	data_not_found = true;
				        }
				        
				 	}
				 	else data_not_found = true;
				}
				catch (Exception e) 
				{
					// Any exception here, including a failed cast or I/O error, is treated as
					// missing data rather than propagated.
					data_not_found = true;
				}
				finally 
				{
					if (urlConnection != null)
						urlConnection.disconnect();
				}
				// Cancellation is checked only after a description request, and returns at once
				// with the list partly processed.
				if(this.isCancelled())return v;
			}
		}
		return v;
	}
	
	protected DataAccessController doInBackground(DataAccessController... v_requests) 
	{
		// Only the first controller passed to execute is used; MobileRequest.IS_OFFLINE picks the
		// file or the network path.
		data_not_found = false;
		return (MobileRequest.IS_OFFLINE) ? doTAGContentsRequests_offline(v_requests[0]) : doTAGContentsRequests(v_requests[0]);
	}
	protected void onPostExecute(DataAccessController dac) 
	{
		// Any single failure during the background work means no content requests are built at
		// all.
		if(!data_not_found)
		{
			Vector<MobileRequest> requests = dac.getRequests();
			Vector<TAGContentRequest> tag_contents_requests = new Vector<TAGContentRequest>();
			for(int i=0;i<requests.size();i++)
			{
				if(requests.get(i).getRequestType().equals("TAG_CONTENT_DESCRIPTION"))
				{
					TAGContentDescriptionRequest cr = (TAGContentDescriptionRequest)requests.get(i);
					Vector<Vector<String[]>> contents = cr.getContentsToDownload();
					for(int j=0;j<contents.size();j++)
					{
						// Counts how many of "uri" and "type" were found so the scan stops once
						// both are seen; e.g. pairs [type,IMAGE],[uri,u],[title,t] stop after the
						// second pair with content_type "IMAGE".
						short parameters_set = 0;
						TAGContentRequest r = new TAGContentRequest(cr.getTAGID());	

						String content_type = "";	
						for(int x=0;x<contents.get(j).size();x++)
						{
							String[] par = contents.get(j).get(x);
							if(par[0].equals("uri"))
							{
								r.setURL(par[1]);
								parameters_set++;
							}
							else if(par[0].equals("type"))
							{
								content_type = par[1];
								parameters_set++;
							}
							if(parameters_set == 2)break;
						}
						// A missing or unknown type leaves c null, and that entry gets no content
						// request.
						VisualContent c = null;
						if(content_type.equals("TEXT"))
						{
							c = new TextContent(contents.get(j));
						}
						else if(content_type.equals("IMAGE"))
						{
							c = new ImageContent(contents.get(j));
						}
						else if(content_type.equals("VIDEO"))
						{
							c = new VideoContent(contents.get(j));
						}
						else if(content_type.equals("AUDIO"))
						{
							c = new AudioContent(contents.get(j));
						}
						else if(content_type.equals("3D"))
						{
							c = new ThreeDContent(contents.get(j));
						}
						if(c!=null)
						{
							r.setVisualContent(c);
							tag_contents_requests.add(r);
						}
					}
					//the User has selected a TAG, it logs the action
					dac.getCache().logUserAction(dac.getModel().getLoggedInOperator().getID(), "TAG_CONTENT_DESCRIPTION", "OK", "Selected TAG: "+cr.getTAGID());
				}
			}
			// Cleared only after the loop, because the loop reads this same list; the description
			// requests are replaced by the content requests just built.
			dac.getRequests().clear();
			for(int i=0;i<tag_contents_requests.size();i++)dac.addRequest(tag_contents_requests.get(i));
			dac.sendTAGContentRequests();
		}
		else dac.getModel().onDataNotFound(R.string.data_not_found_message);
	}
}
