/*
 * Wires the manual login screen's two buttons. Back returns the shared client model to the
 * automatic login state and redraws. Login queues a login request in the model, then shows the
 * loading layout and sends the request on the UI thread.
 */
package com.cydarix.angels_sk.controller.view;

import android.view.View;
import android.widget.TextView;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;

public class LoginManualViewController extends AngelsViewController {

	
	public LoginManualViewController(Angels40_main_metaio act){
		super(act);
		loadListeners();
	}
	
	private void loadListeners(){
		activity.findViewById(R.id.login_manual_button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The layout is redrawn only when the model accepts the switch, which it does from
				// LOGIN_MANUAL or when already in LOGIN_AUTO.
				if (model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.LOGIN_AUTO)){
					initCurrentLayout();
				}
			}
		});
		
		activity.findViewById(R.id.login_manual_button_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLoginButtonClicked();
			}
		});
		
	}
	
	private void onLoginButtonClicked(){
		// While a request is in flight the press is ignored, so two login requests never overlap.
		if (!model.isDataRetrieving()) {
			TextView t_uname = (TextView)activity.findViewById(R.id.login_manual_text_password);
			model.setLoginRequest(this,"",t_uname.getText().toString(), t_uname.getText().toString());
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.showLoadingLayout(true);
					model.getDataAccessController().sendLoginRequests();
				}
			});
		}
	}
}
