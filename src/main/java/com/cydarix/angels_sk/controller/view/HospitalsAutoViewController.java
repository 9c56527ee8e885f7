/*
 * Watches tracking results for a hospital QR code and checks the id after "::" against the model's
 * hospitals. On a match it stores that hospital as the departments-list request and sends it on
 * the UI thread with the loading layout shown. A button switches to the manual hospital list.
 */
package com.cydarix.angels_sk.controller.view;

import android.view.View;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.Hospital;
import com.metaio.sdk.jni.TrackingValuesVector;

import java.util.Vector;

public class HospitalsAutoViewController extends AngelsViewController{
	
	public HospitalsAutoViewController(Angels40_main_metaio act) {
		super(act);
		
		loadEventListeners();
	}
	
	private void loadEventListeners() {
		View button_select = activity.findViewById(R.id.hospitals_list_auto_button_manual_select);
		button_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.HOSPITALS_MANUAL)) {
					initCurrentLayout();
				}
			}
		});	
	}
	
	private void sendDepartmentsListRequest() {
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				activity.showLoadingLayout(true);
				model.getDataAccessController().sendDepartmentsListRequest();	
			}
		});
	}
	
	public void onDrawFrame() {
		if(!model.isDataRetrieving()) {
			TrackingValuesVector poses = metaioSDK.getTrackingValues();
			if (poses.size() != 0)
			{
				String qr_code_value = poses.get(0).getAdditionalValues();
				if(!qr_code_value.equals("empty")) {
					String[] ss = qr_code_value.split("::");
					// A payload without "::" is ignored.
					if(ss.length < 2) return;
					Vector<Hospital> hs = model.getHospitals();
					for(int i=0;i<hs.size();i++) {
						// Only the second "::" field is compared with the hospital id, so both
						// "x::3" and "x::3::y" match id "3". Only the first matching hospital is
						// used.
						if(hs.get(i).getId().equals(ss[1])) {
							model.setDepartmentsListRequest(this, hs.get(i));
							sendDepartmentsListRequest();
							return;
						}
					}
				}
			}
		}
	}
}
