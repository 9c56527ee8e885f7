/*
 * Runs off the main thread and posts one file as multipart/form-data: the connection is set up,
 * the part header is written, the file is copied in 1 KB chunks, and the closing delimiter ends
 * the body before the status code is read.
 */
package com.cydarix.angels_sk.network.requester;

import android.os.AsyncTask;
import android.util.Log;

import com.cydarix.angels_sk.network.MobileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Uploads the user log file named by the first argument to the upload URL, as a multipart form
 * with one file part. Returns the HTTP response code, or -1 when the upload fails.
 */
public class LogUploaderAsyncRequester extends AsyncTask<String, Integer, Integer> {
	
	/**
	 * Opens the single part and, followed by "--", closes the body, so these characters must not
	 * appear inside the uploaded file.
	 */
	private static final String BOUNDARY = "----AngelsLogBoundary";
	
	@Override
	protected Integer doInBackground(String... log_files) {
		File log_file = new File(log_files[0]);
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) MobileRequest.getUploadURL().openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			urlConnection.setConnectTimeout(30000);
			
			OutputStream output = urlConnection.getOutputStream();
			output.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + log_file.getName() + "\"\r\n"
					+ "Content-Type: text/csv\r\n\r\n").getBytes());
			InputStream input = new FileInputStream(log_file);
			byte[] buffer = new byte[1024];
			int bytes_read;
			while ((bytes_read = input.read(buffer)) != -1) output.write(buffer, 0, bytes_read);
			input.close();
			// The leading CRLF belongs to the delimiter, not to the file, so the part body is
			// exactly the file's bytes.
			output.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
			output.close();
			
			return urlConnection.getResponseCode();
		} catch (Exception e) {
			Log.i("ANGELS", "ERROR LOG UPLOAD", e);
			return -1;
		} finally {
			// Runs after both the return and the catch, so the connection is released either way.
			if (urlConnection != null) urlConnection.disconnect();
		}
	}
}
