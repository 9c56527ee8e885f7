/*
 * Watches tracking results for a department QR code and matches the code's id against the model's
 * department list. On a match it records that department in the model and starts the navigation
 * request with the loading layout shown. Any tag after ";;" in the code is kept in
 * department_tag_scanned. The two buttons go back to hospital scanning or on to the manual
 * department list.
 */
package com.cydarix.angels_sk.controller.view;

import android.view.View;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.Department;
import com.metaio.sdk.jni.TrackingValuesVector;

import java.util.Vector;

public class DepartmentsAutoViewController extends AngelsViewController {
	/**
	 * Represents the tag scanned for department
	 */
	public String department_tag_scanned;
	
	public DepartmentsAutoViewController(Angels40_main_metaio act) {
		super(act);
		loadEventListeners();
	}
	
	private void loadEventListeners() {
		View button_return = activity.findViewById(R.id.departments_list_auto_button_back);
		button_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.HOSPITALS_AUTO)) {
					initCurrentLayout();
				}
			}
		});
		View button_manual_select = activity.findViewById(R.id.departments_list_auto_button_manual_select);
		button_manual_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.DEPARTMENTS_MANUAL)) {
					initCurrentLayout();
				}
			}
		});	
	}
	public void onDrawFrame() {
		if(!model.isDataRetrieving()) {
			TrackingValuesVector poses = metaioSDK.getTrackingValues();
			if (poses.size() != 0)
			{
				// Only the first tracked value is used. Its payload is split on "::" and ";;". For
				// example, "x::12;;7" gives department id "12" and tag "7", "x::12;;" no tag ("").
				String qr_code_value = poses.get(0).getAdditionalValues();
				if(!qr_code_value.equals("empty")) {
					String[] ss = qr_code_value.split("::");
					// A payload without "::" is ignored.
					if(ss.length < 2) return;
					Vector<Department> hs = model.getDepartments();
					for(int i=0;i<hs.size();i++) {
						String dep_id;
						if(ss[1].contains(";;")) {
							// The -1 limit keeps a trailing empty field, so "12;;" still splits
							// into two parts and tag_pairs[1] exists. Without it the array would
							// have only one element.
							String[] tag_pairs = ss[1].split(";;", -1);
							dep_id = tag_pairs[0];
							department_tag_scanned = tag_pairs[1];
						} else {
							dep_id = ss[1];
						}
						if(hs.get(i).getID().equals(dep_id)) {
							// The department is stored in the model before the request is sent.
							// The return means at most one request is started per frame.
							model.setDepartmentNavigationRequest(this, hs.get(i));
							sendDepartmentNavigationRequest();
							return;
						}
					}
				}
			}
		}
	}
	
	private void sendDepartmentNavigationRequest() {
		// This is posted to the UI thread because it changes views, and the loading layout is
		// shown before the request starts.
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				activity.showLoadingLayout(true);
				model.getDataAccessController().sendDepartmentNavigationRequests();	
			}
		});
	}
}
