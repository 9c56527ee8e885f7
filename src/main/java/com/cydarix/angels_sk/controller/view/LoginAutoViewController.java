/*
 * Logs an operator in from a scanned QR code by reading the first tracking result at most once per
 * second in onDrawFrame. The part after "::" goes to the model as a login request, which is then
 * sent on the UI thread. A button switches to manual login.
 */
package com.cydarix.angels_sk.controller.view;

import android.view.View;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.metaio.sdk.jni.TrackingValuesVector;

public class LoginAutoViewController extends AngelsViewController {
	private long login_interval_timeout;
	
	public LoginAutoViewController(Angels40_main_metaio act) {
		super(act);
		loadEventsListeners();
	}
	
	private void loadEventsListeners() {
		View button_manual = activity.findViewById(R.id.login_auto_button_manual_login);
		button_manual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.LOGIN_MANUAL)) {
					initCurrentLayout();
				}
			}
		});
	}
	
	private void sendLoginRequest() {
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				activity.showLoadingLayout(true);
				model.getDataAccessController().sendLoginRequests();	
			}
		});
	}

	public void onDrawFrame() {
		// login_interval_timeout starts at 0, so the first frame passes. It is reset whenever any
		// result is seen, even "empty" or malformed, so after a read at 5000 ms the next read can
		// come at 6000 ms.
		if(!model.isDataRetrieving() && (System.currentTimeMillis() - login_interval_timeout) >= 1000L) {
			TrackingValuesVector poses = metaioSDK.getTrackingValues();
			if (poses.size() != 0)
			{
				login_interval_timeout = System.currentTimeMillis();
				String qr_code_value = poses.get(0).getAdditionalValues();
				if(!qr_code_value.equals("empty")) {
					String[] ss = qr_code_value.split("::");
					// A payload without "::" is ignored.
					if(ss.length < 2) return;
					model.setLoginRequest(this, ss[1], "", "");
					sendLoginRequest();
				}
			}
		}
	}
}
