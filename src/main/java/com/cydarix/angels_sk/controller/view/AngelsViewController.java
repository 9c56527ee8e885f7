/*
 * Serves as the base for the screen controllers, tying one activity, the model from
 * AngelsClient.getInstance() and the activity's tracking SDK together. It offers shared helpers
 * for switching layouts and for telling the user about login and missing data. Subclasses register
 * their button listeners in their constructors. A typical handler asks the model to switch
 * visualization state and calls initCurrentLayout only when that returns true.
 */
package com.cydarix.angels_sk.controller.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.AngelsClient;
import com.cydarix.angels_sk.entity.Operator;
import com.cydarix.angels_sk.view.CustomToastManager;
import com.metaio.sdk.jni.IMetaioSDKAndroid;

/**
 * Class that represents a generic angels view controller
 *
 */
public abstract class AngelsViewController {
	/**
	 * Represents the application instance
	 */
	protected Angels40_main_metaio activity;
	/**
	 * Represents the angels model
	 */
	protected AngelsClient model;
	
	protected IMetaioSDKAndroid metaioSDK;

	
	/**
	 * Public constructor
	 * @param act application instance
	 */
	public AngelsViewController(Angels40_main_metaio act) {
		this.model = AngelsClient.getInstance();
		this.activity = act;
		// The SDK is read from the activity only once, here, so the activity must already hold it
		// when a controller is built.
		this.metaioSDK = act.getSDK();
	}
	public IMetaioSDKAndroid getSDK() {
		return metaioSDK;
	}
	/**
	 * Running code on application main thread
	 * @param r runnable to run
	 */
	protected void runOnActivityThread(Runnable r) {
		// runOnUiThread runs the runnable immediately when called on the UI thread and otherwise
		// posts it to that thread's queue.
		activity.runOnUiThread(r);
	}
	public void initCurrentLayout() {
		ANGELS_VISUALIZATION_STATE current_layout = model.getVisualizationState();
		// The five scanning states switch tracking to QR codes before the layout is shown. Any
		// other state leaves the tracking configuration as it was.
		switch (current_layout) {
		case LOGIN_AUTO:
		case HOSPITALS_AUTO:
		case DEPARTMENTS_AUTO:
		case DEPARTMENT_NAVIGATION:
		case DEPARTMENT_TRAINING:
			metaioSDK.setTrackingConfiguration("QRCODE");
			break;
		default:
			break;
		}
		activity.displayMainLayout(current_layout);
	}
	public void setLoggedInOperatorError() {
		String signed_text = activity.getResources().getString(R.string.signed_in_text_error);
		CustomToastManager.showToast(activity, signed_text, Toast.LENGTH_LONG, Gravity.CENTER);
	}
	public void setLoggedInOperatorWelcome(Operator logged_in_operator, String alert) {
		String signed_text = activity.getResources().getString(R.string.signed_in_text);
		String welcome_text = activity.getResources().getString(R.string.signed_in_welcome_text);	
		
		TextView tv = (TextView) activity.findViewById(R.id.logout_text_description);
		tv.setText(signed_text+" "+logged_in_operator.getFirst_name()+" "+logged_in_operator.getLast_name());
		activity.findViewById(R.id.logout_layout).setVisibility(View.VISIBLE);
		
		String welcome = welcome_text+" "+logged_in_operator.getFirst_name()+" "+logged_in_operator.getLast_name();
		// alert must not be null. A non-empty alert turns the greeting into a dialog that closes
		// with Ok, built as "<welcome> <first> <last>\n\n<important>:\nX" for alert "X". An empty
		// alert shows a plain toast instead.
		if(!alert.isEmpty()) {
			String signed_important_text = activity.getResources().getString(R.string.signed_in_important_text);
			String title = activity.getResources().getString(R.string.signed_in_alert_title);
			welcome+="\n\n"+signed_important_text+":\n"+alert;
			AlertDialog.Builder builder = CustomToastManager.initDialog(activity, title, welcome);
			builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else {
			CustomToastManager.showToast(activity, welcome, Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}
	public void onDataNotFound(int message_r_id) {
		// Hides the loading layout before showing the toast. message_r_id must be a string
		// resource id, or getString throws.
		activity.showLoadingLayout(false);
		String message = activity.getResources().getString(message_r_id);
		CustomToastManager.showToast(activity, message, Toast.LENGTH_LONG, Gravity.CENTER);
	}
}
