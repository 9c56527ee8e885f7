/*
 * Builds a yes/no confirmation dialog once and shows it from the logout button. Confirming queues
 * a logout request in the model, then shows the loading layout and sends the request through the
 * data-access controller.
 */
package com.cydarix.angels_sk.controller.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.view.CustomToastManager;

public class LogoutViewController extends AngelsViewController {

	private AlertDialog logout_dialog;
	
	public LogoutViewController(Angels40_main_metaio act){
		super(act);
		loadListeners();
	}
	
	private void loadListeners(){
		activity.findViewById(R.id.logout_button_logout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is created at the end of loadListeners, after this listener is set,
				// so it exists before any click can reach here.
				logout_dialog.show();
			}
		});
		
		String logout_message = activity.getResources().getString(R.string.sign_out_message);
		String logout_title = activity.getResources().getString(R.string.sign_out_title);
		String yes = activity.getResources().getString(R.string.yes_button_text);
		String no = activity.getResources().getString(R.string.no_button_text);
		
		AlertDialog.Builder builder = CustomToastManager.initDialog(activity,logout_title, logout_message);
		builder.setPositiveButton(yes,new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	onSignOutButtonClicked();
	        }

	    });
	    
		builder.setNegativeButton(no,new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	dialog.dismiss();
	        }
		});
		logout_dialog = builder.create();
	}
	
	private void onSignOutButtonClicked(){
		// Queuing must come first: the model clears any pending requests and records this
		// controller to receive the reply before the send on the activity thread reads the queue.
		model.setLogoutRequest(this);
		runOnActivityThread(new Runnable() {
			
			@Override
			public void run() {
				activity.showLoadingLayout(true);
				model.getDataAccessController().sendLogoutRequest();
			}
		});
	}
}
