/*
 * Shows the start screen, lets the user pick online or offline mode, and unlocks the start button
 * once a background task has called AngelsClient.getInstance(). onCreate starts the LoadCache
 * task, sets the static MobileRequest.IS_OFFLINE flag from current connectivity, and wires the
 * toggle and about buttons. LoadCache.onPostExecute then calls enableButton, which attaches the
 * handler that opens Angels40_main_metaio.
 */
package com.cydarix.angels_sk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydarix.angels_sk.entity.AngelsClient;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.view.CustomToastManager;

public class Angels40_intro_activity extends Activity
{
	public AlertDialog.Builder builder;
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Restores the normal image, replacing the pressed image that the start button's click
		// handler sets before opening the main activity.
		this.findViewById( R.id.img_button_start ).setBackgroundResource( R.drawable.start_button_on );
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		setContentView(R.layout.activity_intro);
		
		load();
		
		// IS_OFFLINE is a static flag that the main activity's periodic connection check also
		// writes; here it starts from whether a network is connected right now.
		MobileRequest.IS_OFFLINE = !this.isOnline();
		
		if( MobileRequest.IS_OFFLINE )
		{
			String OFFLINE_MODE_DESCRIPTION = this.getResources().getString( R.string.offline_mode_description );
			CustomToastManager.showToast(this, OFFLINE_MODE_DESCRIPTION, Toast.LENGTH_LONG, Gravity.CENTER );
		}
		
		// instantiate online/offline button
		ToggleButton b = (ToggleButton)findViewById( R.id.toggle_button_online );
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// A checked toggle means online, so the flag is its inverse.
				MobileRequest.IS_OFFLINE = !((ToggleButton)arg0).isChecked();
				
				// Online mode without a connected network is refused: the toggle is unchecked
				// again, the flag goes back to offline, and the offline notice is shown.
				if( MobileRequest.IS_OFFLINE == false && !isOnline() )
				{
					String OFFLINE_MODE_DESCRIPTION = getResources().getString( R.string.offline_mode_description );
					((ToggleButton)arg0).setChecked( false );
					MobileRequest.IS_OFFLINE = true;
					
					CustomToastManager.showToast(Angels40_intro_activity.this, OFFLINE_MODE_DESCRIPTION, Toast.LENGTH_LONG, Gravity.CENTER );
				}
			}
		});
		
		this.findViewById( R.id.button_about ).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showAboutPanel();
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// instantiate online/offline button
		ToggleButton b = (ToggleButton)findViewById( R.id.toggle_button_online );
		// Resyncs the toggle each time the screen becomes visible, because the shared flag may
		// have changed while another activity was in front.
		b.setChecked( !MobileRequest.IS_OFFLINE );
	}
	
	private void showAboutPanel()
	{
		String button_label = getResources().getString( R.string.close_button_text );
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setView(getLayoutInflater().inflate(R.layout.dialog_about, null))
		.setNeutralButton(button_label, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	public void enableButton()
	{
		View ib = findViewById( R.id.img_button_start );
		// Runs from LoadCache.onPostExecute on the UI thread, so the start button only becomes
		// usable after the background call has returned.
		ib.setEnabled( true );
		
		ib.setBackgroundResource( R.drawable.start_button_on );
		ib.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setBackgroundResource( R.drawable.start_button_down );
				
				Intent intent = new Intent(Angels40_intro_activity.this, Angels40_main_metaio.class);
				startActivity(intent);
			}
		});
	}
	
	private void load()
	{
		new LoadCache( Angels40_intro_activity.this ).execute( "" );
	}
	
	private class LoadCache extends AsyncTask<String, Void, String>
	{					
		private Angels40_intro_activity activity;				
		
		public LoadCache( Angels40_intro_activity act )
		{
			this.activity = act;
		}					
		
		protected void onPreExecute()
		{}	
		
		@Override					
		protected String doInBackground(String ... url)
		{
			// Runs off the UI thread so the first AngelsClient.getInstance() call does not block
			// the start screen; the empty-string argument is ignored.
			AngelsClient.getInstance();
			
			return "Loaded";
		}
		
		protected void onProgressUpdate( Void... progress )
		{}					
		protected void onPostExecute(String message)		
		{							
			this.activity.enableButton();
		}
	}
	
	private boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() returns null when there is no default network, so the null test
		// must come first.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}
}
