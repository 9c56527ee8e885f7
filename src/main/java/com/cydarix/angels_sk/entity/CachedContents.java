/*
 * Keeps a list of cached file paths and writes offline copies of server responses as small XML
 * files under external storage. The filepaths list is filled by add or by a recursive scan in
 * loadUserCache. isCacheHit and isBefore query it, and reset empties it after deleting the listed
 * files. writeCacheFiles takes one parsed server response and the logged-in client model and
 * splits the response into a login file, a logout file and one file per hospital, department and
 * tag, with each filtered list renumbered from 0. logUserAction appends CSV lines to a per-user
 * log whose path getUserLogFile reports.
 */
package com.cydarix.angels_sk.entity;

import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.cydarix.angels_sk.network.ServerXMLResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

public class CachedContents {
	
	/**
	 * Name of the folder under external storage that holds the offline XML files and user logs;
	 * writeCacheFiles, logUserAction and getUserLogFile all build their paths from it.
	 */
	public static final String ROOT_DIRECTORY = "angels_server";
	/**
	 * Paths known to the cache, in insertion order. Lookups compare whole strings, so a path must
	 * be stored and queried in the same form; scanDir stores absolute paths.
	 */
	public Vector<String> filepaths = new Vector<String>();
	
	/**
	 * Deletes every listed path that is currently a regular file, skipping directories and paths
	 * already gone, then empties the list, including entries whose delete failed.
	 */
	public void reset(){
		for(int i=0;i<filepaths.size();i++){
			File f = new File(filepaths.get(i));
			if(f.isFile()){
				f.delete();
			}
		}
		filepaths.removeAllElements();
	}
	
	/**
	 * Linear search that returns the index of the first entry equal to filename, or -1. isBefore
	 * uses that index to fetch the stored path back.
	 */
	public int isCacheHit(String filename){
		int ret = -1;
		for(int i=0;i<filepaths.size();i++){
			if(filepaths.elementAt(i).equals(filename) == true){
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Appends filename only if no equal entry exists and returns false for a duplicate, so entries
	 * added through this method appear once each.
	 */
	public boolean add(String filename){
		boolean ret = false;
		if(isCacheHit(filename)==-1){
			ret = filepaths.add(filename);
		}
		return ret;
	}
	
	/**
	 * Walks dir depth first and adds the absolute path of each non-directory entry. listFiles
	 * returns null when dir is not a readable directory, and the null check turns that into no
	 * change. Entries skip the duplicate check in add, so scanning the same tree twice lists its
	 * files twice.
	 */
	private void scanDir(File dir){
		File[] list = dir.listFiles();
		if(list != null){
			for(File f : list){
		        if(f.isDirectory()){
		            scanDir(f);
		        }else { 
		        	filepaths.add(f.getAbsolutePath());
		        }
		    }
		}
	}
	
	/**
	 * Adds every file under base_dir to the list and keeps existing entries; call reset first for
	 * a fresh list.
	 */
	public void loadUserCache(String base_dir){
		File root = new File(base_dir);
		scanDir(root);
	}
	
	/**
	 * Returns whether the cached copy of filename was last modified before d. A name not in the
	 * list returns true, so it counts as older than any date. lastModified gives 0 for a listed
	 * file that no longer exists, which also yields true for any d after the epoch.
	 */
	public boolean isBefore(String filename,Date d){
		boolean ret = true;
		int i = isCacheHit(filename);
		if( i != -1){
			File f = new File(filepaths.get(i));
			Date d1 = new Date(f.lastModified());
			ret = d1.before(d);
		}
		return ret;
	}
	
	/**
	 * On any failure, a null parent included, the file is closed and deleted, so the caller finds
	 * no file rather than a partial one. The input stream is left open for the caller to close.
	 */
	public void addResponseCache(File response_to_cache,InputStream xml_response_stream){
		FileOutputStream fos = null;
		try {
			byte[] buffer;
			File dir = new File(response_to_cache.getParent());
			// mkdirs creates missing folders so the first response for a new path can be written.
			// Its result is ignored; if it fails, the error shows up when the output stream is
			// opened.
			dir.mkdirs();
			fos = new FileOutputStream(response_to_cache);
			BufferedOutputStream os = new BufferedOutputStream(fos);
			buffer = new byte[1024];
			int byteRead ;
			while ((byteRead = xml_response_stream.read(buffer)) != -1) os.write(buffer, 0, byteRead);
			// The buffered wrapper must be flushed before the underlying stream is closed; closing
			// fos alone would drop the bytes still held in the buffer.
			os.flush();
			fos.close();
		} catch (Exception e) {
			if (fos != null) try { fos.close(); } catch (IOException e1) { }
			response_to_cache.delete();
		}
	}
	
	public void logUserAction(String user_id,String tag,String response,String message ){
		// The log sits at angels_server/offline_xml/log<user_id>.csv under external storage, the
		// same path getUserLogFile builds, so the two must change together.
		String log_file = "offline_xml/log";
		log_file += user_id;
		log_file += ".csv";
		File SDCardRoot = Environment.getExternalStorageDirectory();
        File file = new File(SDCardRoot,ROOT_DIRECTORY);
        File logFile = new File(file , log_file);
        
		File dir = new File(logFile.getParent());
		dir.mkdirs();
		// Timestamp as day, month and year, then an underscore, then hours, minutes and seconds,
		// with no separators inside each group.
		CharSequence v = DateFormat.format("ddMMyyyy_kkmmss",new Date());
		
		try {
			// The FileWriter opens in append mode, so each call adds one line and keeps earlier
			// entries; each line reads timestamp;tag;response;message.
			BufferedWriter bW = new BufferedWriter(new FileWriter(logFile,true));
			bW.write(v.toString()+";");
			bW.write(tag+";");
			bW.write(response+";");
			bW.write(message);
			bW.newLine();
			bW.flush();
			bW.close();
		} catch (IOException e) {
			// Write failures are only printed, so a lost log line does not interrupt the caller.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the log path without touching the file system, so the file may not exist yet if
	 * nothing has been logged.
	 */
	public String getUserLogFile(String user_id) {
		String log_file = "offline_xml/log";
		log_file += user_id;
		log_file += ".csv";
		File SDCardRoot = Environment.getExternalStorageDirectory();
        File file = new File(SDCardRoot,ROOT_DIRECTORY);
        File logFile = new File(file , log_file);
		return logFile.getAbsolutePath();
	}
	
	
	/**
	 * Writes a standalone LOGIN response from the login fields. Hospital entries keep their
	 * indexes from the response because every hospital is copied; for example,
	 * hospital_xml_resource_number 2 copies id, name and description for indexes 0 and 1. Only
	 * IOException is caught, so a count that is not a number throws NumberFormatException to the
	 * caller before the file is opened.
	 */
	private void writeLoginXMLFile(File file,ServerXMLResponse xmlResponse){
		try {
			String uid = xmlResponse.getValue("user_id");
			String fname = xmlResponse.getValue("first_name");
			String lname = xmlResponse.getValue("last_name");
			String alert_message = xmlResponse.getValue("alert_message");
			String hospital_xml_resource_number = xmlResponse.getValue("hospital_xml_resource_number");
			int num_hs = Integer.parseInt(hospital_xml_resource_number);
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write("<?xml version=\"1.0\"?>");bw.newLine();
			bw.write("<response>");bw.newLine();
			bw.write("<type>LOGIN</type><status>OK</status>"); bw.newLine();
			// Values are HTML-encoded so characters such as < and & in names cannot break the
			// markup of the cached file.
			bw.write("<user_id>"+TextUtils.htmlEncode(uid)+"</user_id>"); bw.newLine();
			bw.write("<first_name>"+TextUtils.htmlEncode(fname)+"</first_name>"); bw.newLine();
			bw.write("<last_name>"+TextUtils.htmlEncode(lname)+"</last_name>"); bw.newLine();
			bw.write("<alert_message>"+TextUtils.htmlEncode(alert_message)+"</alert_message>"); bw.newLine();
			bw.write("<hospital_xml_resource_number>"+TextUtils.htmlEncode(hospital_xml_resource_number)+"</hospital_xml_resource_number>"); bw.newLine();
			for(int i=0;i<num_hs;i++){
				String h_id_tag = "hospital_xml_resource_id"+String.valueOf(i);
				String h_name_tag = "hospital_xml_resource_name"+String.valueOf(i);
				String h_desc_tag = "hospital_xml_resource_description"+String.valueOf(i);
				
				String hospital_xml_resource_id = xmlResponse.getValue(h_id_tag);
				String hospital_xml_resource_name = xmlResponse.getValue(h_name_tag);
				String hospital_xml_resource_description = xmlResponse.getValue(h_desc_tag);
				
				bw.write("<"+h_id_tag+">"+TextUtils.htmlEncode(hospital_xml_resource_id)+"</"+h_id_tag+">"); bw.newLine();
				bw.write("<"+h_name_tag+">"+TextUtils.htmlEncode(hospital_xml_resource_name)+"</"+h_name_tag+">"); bw.newLine();
				bw.write("<"+h_desc_tag+">"+TextUtils.htmlEncode(hospital_xml_resource_description)+"</"+h_desc_tag+">"); bw.newLine();
				
			}
			bw.write("</response>");
			bw.flush();bw.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a DEPARTMENTS_LIST response holding only the departments whose hospital id equals
	 * h_id, renumbered from 0 and followed by how many were written. It creates no folders, so the
	 * parent must already exist, as writeCacheFiles ensures.
	 */
	private void writeHospitalDepartmentsXMLFile(File file,String h_id,ServerXMLResponse xmlResponse){
		try {
			String department_xml_resource_number = xmlResponse.getValue("department_xml_resource_number");
			int num_resources = Integer.parseInt(department_xml_resource_number);
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write("<?xml version=\"1.0\"?>");bw.newLine();
			bw.write("<response>");bw.newLine();
			bw.write("<type>DEPARTMENTS_LIST</type><status>OK</status>"); bw.newLine();
			// The output index is kept apart from i because filtered-out entries leave gaps.
			// Example: entries 0 to 3 with hospital ids A, B, A, B and h_id B are written as 0 and
			// 1, and the count written is 2.
			int num_departments = 0;
			for(int i=0;i<num_resources;i++){
				String hosp_id = xmlResponse.getValue("department_xml_resource_hospital_id"+String.valueOf(i));
				if(hosp_id.equals(h_id)){
					String d_id_tag = "department_xml_resource_id"+String.valueOf(i);
					String d_img_tag = "department_xml_resource_image"+String.valueOf(i);
					String d_name_tag = "department_xml_resource_name"+String.valueOf(i);
					String d_desc_tag = "department_xml_resource_description"+String.valueOf(i);
					String d_size_tag = "department_xml_resource_size"+String.valueOf(i);
					String d_north_tag = "department_xml_resource_angle_to_north"+String.valueOf(i);
					
					// The image element's attributes are copied onto the rewritten element. Their
					// values are encoded, while their names are written as they come.
					Vector<String[]> attrs = xmlResponse.getAttributes(d_img_tag);
					
					String d_id = xmlResponse.getValue(d_id_tag);
					String d_img = xmlResponse.getValue(d_img_tag);
					String d_name = xmlResponse.getValue(d_name_tag);
					String d_desc = xmlResponse.getValue(d_desc_tag);
					String d_size = xmlResponse.getValue(d_size_tag);
					String d_north = xmlResponse.getValue(d_north_tag);
					
					String num_dep_to_write = String.valueOf(num_departments);
					
					bw.write("<department_xml_resource_id"+num_dep_to_write+">"+TextUtils.htmlEncode(d_id)+"</department_xml_resource_id"+num_dep_to_write+">"); bw.newLine();
					bw.write("<department_xml_resource_image"+num_dep_to_write);
					for(int j=0;j<attrs.size();j++){
						bw.write(" "+attrs.get(j)[0]+"=\""+TextUtils.htmlEncode(attrs.get(j)[1])+"\"");
					}
					bw.write(">"+TextUtils.htmlEncode(d_img)+"</department_xml_resource_image"+num_dep_to_write+">"); bw.newLine();
					bw.write("<department_xml_resource_name"+num_dep_to_write+">"+TextUtils.htmlEncode(d_name)+"</department_xml_resource_name"+num_dep_to_write+">"); bw.newLine();
					bw.write("<department_xml_resource_description"+num_dep_to_write+">"+TextUtils.htmlEncode(d_desc)+"</department_xml_resource_description"+num_dep_to_write+">"); bw.newLine();
					bw.write("<department_xml_resource_size"+num_dep_to_write+">"+TextUtils.htmlEncode(d_size)+"</department_xml_resource_size"+num_dep_to_write+">"); bw.newLine();
					bw.write("<department_xml_resource_angle_to_north"+num_dep_to_write+">"+TextUtils.htmlEncode(d_north)+"</department_xml_resource_angle_to_north"+num_dep_to_write+">"); bw.newLine();
					// Latitude and longitude are always written as 10 here; they are not read from
					// the response.
					bw.write("<department_xml_resource_lat"+num_dep_to_write+">10</department_xml_resource_lat"+num_dep_to_write+">"); bw.newLine();
					bw.write("<department_xml_resource_lng"+num_dep_to_write+">10</department_xml_resource_lng"+num_dep_to_write+">"); bw.newLine();
				
					num_departments++;
				}
			}
			// The count follows the entries because it is known only once the loop has filtered
			// them.
			bw.write("<department_xml_resource_number>"+String.valueOf(num_departments)+"</department_xml_resource_number>"); bw.newLine();
			bw.write("</response>");
			bw.flush();bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * dep_idx must be the department's position in the response, the index its training keys
	 * carry; dep_id filters the tag entries.
	 */
	private void writeDepartmentNavigationXMLFile(File file,int dep_idx,String dep_id,ServerXMLResponse xmlResponse){
		try {
			String department_xml_tags_number = xmlResponse.getValue("department_xml_tags_number");
			int num_resources = Integer.parseInt(department_xml_tags_number);
			// Unlike the login and departments-list writers, this one creates its parent folder
			// itself.
			File dir = new File(file.getParent());
			dir.mkdirs();
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write("<?xml version=\"1.0\"?>");bw.newLine();
			bw.write("<response>");bw.newLine();
			bw.write("<type>DEPARTMENT_NAVIGATION</type><status>OK</status>"); bw.newLine();
			// Tags are filtered by department_tag_department_id and renumbered from 0, like
			// departments. Their name and tracking image elements keep their attributes.
			int num_tags = 0;
			for(int i=0;i<num_resources;i++){
				String d_id = xmlResponse.getValue("department_tag_department_id"+String.valueOf(i));
				if(dep_id.equals(d_id)){
					String d_id_tag = "department_tag_id"+String.valueOf(i);
					String d_name_tag = "department_tag_name"+String.valueOf(i);
					String d_desc_tag = "department_tag_description"+String.valueOf(i);
					String d_img_tag = "department_tag_tracking_image"+String.valueOf(i);
					
					Vector<String[]> attrs_1 = xmlResponse.getAttributes(d_name_tag);
					Vector<String[]> attrs_2 = xmlResponse.getAttributes(d_img_tag);
					
					String t_id = xmlResponse.getValue(d_id_tag);
					String d_img = xmlResponse.getValue(d_img_tag);
					String d_name = xmlResponse.getValue(d_name_tag);
					String d_desc = xmlResponse.getValue(d_desc_tag);
					
					String num_tag_to_write = String.valueOf(num_tags);
					
					bw.write("<department_tag_id"+num_tag_to_write+">"+TextUtils.htmlEncode(t_id)+"</department_tag_id"+num_tag_to_write+">"); bw.newLine();
					bw.write("<department_tag_name"+num_tag_to_write);
					for(int j=0;j<attrs_1.size();j++){
						bw.write(" "+attrs_1.get(j)[0]+"=\""+TextUtils.htmlEncode(attrs_1.get(j)[1])+"\"");
					}
					bw.write(">"+TextUtils.htmlEncode(d_name)+"</department_tag_name"+num_tag_to_write+">"); bw.newLine();
					bw.write("<department_tag_description"+num_tag_to_write+">"+TextUtils.htmlEncode(d_desc)+"</department_tag_description"+num_tag_to_write+">");bw.newLine();
					bw.write("<department_tag_tracking_image"+num_tag_to_write);
					for(int j=0;j<attrs_2.size();j++){
						bw.write(" "+attrs_2.get(j)[0]+"=\""+TextUtils.htmlEncode(attrs_2.get(j)[1])+"\"");
					}
					bw.write(">"+TextUtils.htmlEncode(d_img)+"</department_tag_tracking_image"+num_tag_to_write+">"); bw.newLine();
					
					num_tags++;
				}
			}
			bw.write("<department_xml_tags_number>"+String.valueOf(num_tags)+"</department_xml_tags_number>"); bw.newLine();
			String num_trainings = xmlResponse.getValue("department_xml_trainings_number"+String.valueOf(dep_idx));
			bw.write("<department_xml_trainings_number>"+TextUtils.htmlEncode(num_trainings)+"</department_xml_trainings_number>"); bw.newLine();
			
			// The count is written as read and then parsed. A value that is not a number throws
			// NumberFormatException out of the method, which catches only IOException, leaving the
			// file partly written.
			int tr_numbers = Integer.parseInt(num_trainings);
			for(int j=0;j<tr_numbers;j++){
				// Training keys are read with the department's index in the response, as
				// department_training_id<dep_idx>_<j>, but written without it, as
				// department_training_id<j>, because the file already belongs to one department.
				// Example: dep_idx 2, j 0 reads department_training_id2_0 and writes
				// department_training_id0.
				String tr_id_tag = "department_training_id"+String.valueOf(dep_idx)+"_"+String.valueOf(j);
				String tr_name_tag = "department_training_name"+String.valueOf(dep_idx)+"_"+String.valueOf(j);
				String tr_desc_tag = "department_training_description"+String.valueOf(dep_idx)+"_"+String.valueOf(j);
				String tr_tag_num_tag = "department_training_tags"+String.valueOf(dep_idx)+"_"+String.valueOf(j);
				String tr_steps_num_steps = "department_training_steps_number"+String.valueOf(dep_idx)+"_"+String.valueOf(j);
				
				String tr_id = xmlResponse.getValue(tr_id_tag);
				String tr_name = xmlResponse.getValue(tr_name_tag);
				String tr_desc = xmlResponse.getValue(tr_desc_tag);
				String tr_tag_num = xmlResponse.getValue(tr_tag_num_tag);
				String tr_step_num = xmlResponse.getValue(tr_steps_num_steps);
				
				bw.write("<department_training_id"+String.valueOf(j)+">"+TextUtils.htmlEncode(tr_id)+"</department_training_id"+String.valueOf(j)+">"); bw.newLine();
				bw.write("<department_training_name"+String.valueOf(j)+">"+TextUtils.htmlEncode(tr_name)+"</department_training_name"+String.valueOf(j)+">"); bw.newLine();
				bw.write("<department_training_description"+String.valueOf(j)+">"+TextUtils.htmlEncode(tr_desc)+"</department_training_description"+String.valueOf(j)+">"); bw.newLine();
				bw.write("<department_training_tags"+String.valueOf(j)+">"+TextUtils.htmlEncode(tr_tag_num)+"</department_training_tags"+String.valueOf(j)+">"); bw.newLine();
				bw.write("<department_training_steps_number"+String.valueOf(j)+">"+TextUtils.htmlEncode(tr_step_num)+"</department_training_steps_number"+String.valueOf(j)+">"); bw.newLine();
				
				// For each training, steps are written before tags. Step keys drop dep_idx in the
				// same way: dep_idx 2, training 0, step 1 reads
				// department_training_step_number2_0_1 and writes
				// department_training_step_number0_1.
				int tr_step_numbers = Integer.parseInt(tr_step_num);
				for(int h=0;h<tr_step_numbers;h++){
					String tr_step_number = "department_training_step_number"+String.valueOf(dep_idx)+"_"+String.valueOf(j)+"_"+String.valueOf(h);
					String tr_step_msg = "department_training_step_message"+String.valueOf(dep_idx)+"_"+String.valueOf(j)+"_"+String.valueOf(h);
					
					String tr_stepnum = xmlResponse.getValue(tr_step_number);
					String tr_stepmsg = xmlResponse.getValue(tr_step_msg);
					
					String tr_tag_id_tag_to_write = "department_training_step_number"+String.valueOf(j)+"_"+String.valueOf(h);
					String tr_tag_step_tag_to_write = "department_training_step_message"+String.valueOf(j)+"_"+String.valueOf(h);
					
					bw.write("<"+tr_tag_id_tag_to_write+">"+TextUtils.htmlEncode(tr_stepnum)+"</"+tr_tag_id_tag_to_write+">"); bw.newLine();
					bw.write("<"+tr_tag_step_tag_to_write+">"+TextUtils.htmlEncode(tr_stepmsg)+"</"+tr_tag_step_tag_to_write+">");	bw.newLine();
					
				}
				
				// Tag keys use a different layout, with the training indexes right after
				// department_training and the tag index at the end. Example: dep_idx 2, training
				// 0, tag 1 reads department_training2_0_tag_id1 and writes
				// department_training0_tag_id1.
				int tr_tag_numbers = Integer.parseInt(tr_tag_num);
				for(int h=0;h<tr_tag_numbers;h++){
					String tr_tagid_tag = "department_training"+String.valueOf(dep_idx)+"_"+String.valueOf(j)+"_tag_id"+String.valueOf(h);
					String tr_tagstep_tag = "department_training"+String.valueOf(dep_idx)+"_"+String.valueOf(j)+"_tag_step"+String.valueOf(h);
					String tr_tagmsg_tag = "department_training"+String.valueOf(dep_idx)+"_"+String.valueOf(j)+"_tag_message"+String.valueOf(h);
					String tr_tagneed_tag = "department_training"+String.valueOf(dep_idx)+"_"+String.valueOf(j)+"_tag_needed"+String.valueOf(h);
					
					String tr_tagid = xmlResponse.getValue(tr_tagid_tag);
					String tr_tagstep = xmlResponse.getValue(tr_tagstep_tag);
					String tr_tagmsg = xmlResponse.getValue(tr_tagmsg_tag);
					String tr_tagneed = xmlResponse.getValue(tr_tagneed_tag);
					
					String tr_tag_id_tag_to_write = "department_training"+String.valueOf(j)+"_tag_id"+String.valueOf(h);
					String tr_tag_step_tag_to_write = "department_training"+String.valueOf(j)+"_tag_step"+String.valueOf(h);
					String tr_tag_msg_tag_to_write = "department_training"+String.valueOf(j)+"_tag_message"+String.valueOf(h);
					String tr_tag_need_tag_to_write = "department_training"+String.valueOf(j)+"_tag_needed"+String.valueOf(h);
					
					bw.write("<"+tr_tag_id_tag_to_write+">"+TextUtils.htmlEncode(tr_tagid)+"</"+tr_tag_id_tag_to_write+">");bw.newLine();
					bw.write("<"+tr_tag_step_tag_to_write+">"+TextUtils.htmlEncode(tr_tagstep)+"</"+tr_tag_step_tag_to_write+">");bw.newLine();
					bw.write("<"+tr_tag_msg_tag_to_write+">"+TextUtils.htmlEncode(tr_tagmsg)+"</"+tr_tag_msg_tag_to_write+">");bw.newLine();
					bw.write("<"+tr_tag_need_tag_to_write+">"+TextUtils.htmlEncode(tr_tagneed)+"</"+tr_tag_need_tag_to_write+">");bw.newLine();
					
				}
				
				
					
			}
			bw.write("</response>");
			bw.flush();bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a CONTENT_DESCRIPTION response with only the content<i> elements whose tag_id
	 * attribute equals tag_id, renumbered from 0 and counted in num_contents. The copies drop the
	 * tag_id attribute, since every entry in the file shares it, and keep all other attributes.
	 */
	private void writeTAGContentXMLFile(File file,String tag_id,ServerXMLResponse xmlResponse){
		try {
			String tags_num_contents = xmlResponse.getValue("tags_num_contents");
			int num_resources = Integer.parseInt(tags_num_contents);
			File dir = new File(file.getParent());
			dir.mkdirs();
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write("<?xml version=\"1.0\"?>");
			bw.newLine();
			bw.write("<response>");
			bw.newLine();
			bw.write("<type>CONTENT_DESCRIPTION</type><status>OK</status>");  
			bw.newLine();
			int num_contents = 0;
			for(int i=0;i<num_resources;i++){
				// Matching reads an attribute here, not a child value as in the department and tag
				// filters.
				String d_id = xmlResponse.getAttribute("content"+String.valueOf(i),"tag_id");
				if(tag_id.equals(d_id)){
					String tag_content_tag = "content"+String.valueOf(i);
					Vector<String[]> attrs = xmlResponse.getAttributes(tag_content_tag);
					String t_id = xmlResponse.getValue(tag_content_tag);
					String num_content_to_write = String.valueOf(num_contents);
					bw.write("<content"+num_content_to_write);
					for(int j=0;j<attrs.size();j++){
						if(!attrs.get(j)[0].equals("tag_id"))
							bw.write(" "+attrs.get(j)[0]+"=\""+TextUtils.htmlEncode(attrs.get(j)[1])+"\"");
					}
					bw.write(">"+TextUtils.htmlEncode(t_id)+"</"+"content"+num_content_to_write+">");
					bw.newLine();
					num_contents++;
				}
			}
			bw.write("<num_contents>"+String.valueOf(num_contents)+"</num_contents>"); 
			bw.newLine();
			bw.write("</response>");
			bw.flush();bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the fixed LOGOUT response, which carries no server data, so its content is the same
	 * for every operator.
	 */
	private void writeLogoutXMLFile(File file) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write("<?xml version=\"1.0\"?>");bw.newLine();
			bw.write("<response>");bw.newLine();
			bw.write("<type>LOGOUT</type><status>OK</status>"); bw.newLine();
			bw.write("</response>");
			bw.flush();bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Needs a logged-in operator in model; the operator's id goes into every file name, which
	 * keeps each operator's files apart. Hospitals, departments and tags come from the model, and
	 * their content comes from xmlResponse. File names are login<op>.xml, logout<op>.xml,
	 * departments_list<hospital><op>.xml, department_navigation<op><department>.xml and
	 * tag<op><tag>.xml.
	 */
	public void writeCacheFiles(AngelsClient model,ServerXMLResponse xmlResponse){
		
		String operator_id = model.getLoggedInOperator().getID();
		File SDCardRoot = Environment.getExternalStorageDirectory();
        File file = new File(SDCardRoot,ROOT_DIRECTORY);
        File offlineDir = new File(file , "offline_xml");
        // Created before any writer runs, because writeLoginXMLFile, writeLogoutXMLFile and
        // writeHospitalDepartmentsXMLFile open files without creating folders.
        offlineDir.mkdirs();
        
		String login_file = "login"+operator_id+".xml";
		File login_cache_file = new File(offlineDir , login_file);
		writeLoginXMLFile(login_cache_file,xmlResponse);
		String logout_file = "logout"+operator_id+".xml";
		File logout_cache_file = new File(offlineDir , logout_file);
		writeLogoutXMLFile(logout_cache_file);
		Vector<Hospital> hs = model.getHospitals();
		for(int i=0;i<hs.size();i++){
			String departments_list_file = "departments_list";
			departments_list_file += hs.get(i).getId();
			departments_list_file += operator_id;
			departments_list_file += ".xml";
			File department_cache_file = new File(offlineDir , departments_list_file);
			writeHospitalDepartmentsXMLFile(department_cache_file,hs.get(i).getId(),xmlResponse);
			Vector<Department> deps = hs.get(i).getDepartments();
			for(int j=0;j<deps.size();j++){
				String department_navigation_file = "department_navigation";
				department_navigation_file += operator_id;
				department_navigation_file += deps.get(j).getID();
				department_navigation_file += ".xml";
				
				File departmentcontents_cache_file = new File(offlineDir , department_navigation_file);
				// Finds the department's position in the response, which the training keys need.
				// If no id matches, dep_idx stays 0; if several match, the last one wins. Example:
				// ids 5, 7 and 9 at indexes 0 to 2 and department 9 give dep_idx 2.
				int dep_idx = 0;
				int num_deps = Integer.parseInt(xmlResponse.getValue("department_xml_resource_number"));
				for(int k=0;k<num_deps;k++){
					if(xmlResponse.getValue("department_xml_resource_id"+String.valueOf(k)).equals(deps.get(j).getID()))
						dep_idx = k;
				}
				writeDepartmentNavigationXMLFile(departmentcontents_cache_file,dep_idx,deps.get(j).getID(),xmlResponse);
				// Each tag on the department's map gets its own file, filtered from the same
				// response by tag id.
				Vector<TAG> tags = deps.get(j).getMap().getDepartment_tags();
				for(int x=0;x<tags.size();x++){
					String tag_file = "tag";
					tag_file += operator_id;
					tag_file += tags.get(x).getID();
					tag_file += ".xml";
					File tag_cache_file = new File(offlineDir , tag_file);
					writeTAGContentXMLFile(tag_cache_file,tags.get(x).getID(),xmlResponse);
				}
			}
			
		}		
		
	}

}
