/*
 * Hosts the Metaio AR session and switches one ViewFlipper between eight screens according to the
 * visualization state held by the AngelsClient singleton. displayMainLayout hides the loading
 * panel, lazily creates the view controller for the requested state and flips to its child.
 * onDrawFrame and onGeometryTouched forward rendering and touches to the controller matching the
 * model's current layout. While in the foreground a self-reposting Runnable re-checks connectivity
 * and updates the shared MobileRequest.IS_OFFLINE flag; pressing back or pausing resets the model
 * and releases the navigation controller.
 */
package com.cydarix.angels_sk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cydarix.angels_sk.controller.view.DepartmentNavigationViewController;
import com.cydarix.angels_sk.controller.view.DepartmentTrainingViewController;
import com.cydarix.angels_sk.controller.view.DepartmentsAutoViewController;
import com.cydarix.angels_sk.controller.view.DepartmentsManualViewController;
import com.cydarix.angels_sk.controller.view.HospitalsAutoViewController;
import com.cydarix.angels_sk.controller.view.HospitalsManualViewController;
import com.cydarix.angels_sk.controller.view.LoginAutoViewController;
import com.cydarix.angels_sk.controller.view.LoginManualViewController;
import com.cydarix.angels_sk.controller.view.LogoutViewController;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.AngelsClient;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.view.CustomToastManager;
import com.metaio.sdk.SensorsComponentAndroid;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.IMetaioSDKCallback;
import com.metaio.sdk.jni.LLACoordinate;
import com.metaio.tools.io.AssetsManager;

public class Angels40_main_metaio extends MetaioSDKActivity implements IMetaioAngelsActivity, SensorsComponentAndroid.Callback
{
	/**
	 * In milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final int CONNECTION_LISTENER_DELAY = 1000 * 60 * 5; // every 5 minutes we will perform a connection test
	/**
	 * Rebuilt in each onResume and removed in onPause, which stops the chain of reposts it
	 * schedules.
	 */
	private Runnable connection_listener;
	/**
	 * Created while the activity is constructed on the main thread, so the check runs on the UI
	 * thread and can show a toast.
	 */
	private Handler connection_listener_handler = new Handler();
	
	// view controllers
	private LoginManualViewController login_manual_view_ctrl;
	private LoginAutoViewController login_auto_view_ctrl;
	private HospitalsManualViewController hospitals_manual_view_ctrl;
	private HospitalsAutoViewController hospitals_auto_view_ctrl;
	private DepartmentsManualViewController deps_manual_view_ctrl;
	private DepartmentsAutoViewController deps_auto_view_ctrl;
	private DepartmentNavigationViewController dep_navig_view_ctrl;
	private DepartmentTrainingViewController dep_training_view_ctrl;
	private LogoutViewController logout_view_ctrl;
	
	// model
	private AngelsClient model;
	
	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	protected int getGUILayout()
	{
	    return R.layout.activity_main;
	}
	
	@Override
	protected void loadContent()
	{			
		// An extraction failure is logged, and the navigation check below still runs.
		try
		{
			// Extract all assets and overwrite existing files if debug build
			AssetsManager.extractAllAssets(getApplicationContext(), BuildConfig.DEBUG);
		}
		catch (Exception e)
		{
			Log.e("ANGELS", "Assets not extracted", e);
		}
		
		// In navigation state, clears the navigation controller's waitForMetaioSDK flag when
		// content loading runs, if that controller exists.
		if( model.getVisualizationState() == ANGELS_VISUALIZATION_STATE.DEPARTMENT_NAVIGATION )
		{
			if( dep_navig_view_ctrl != null && dep_navig_view_ctrl.waitForMetaioSDK )
				dep_navig_view_ctrl.waitForMetaioSDK = false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		
		// Controllers start out null and are created lazily by displayMainLayout the first time
		// their state is shown; the other methods check for null before using them.
		login_manual_view_ctrl = null;
		login_auto_view_ctrl = null;
		hospitals_manual_view_ctrl = null;
		hospitals_auto_view_ctrl = null;
		deps_manual_view_ctrl = null;
		deps_auto_view_ctrl = null;
		dep_navig_view_ctrl = null;
		dep_training_view_ctrl = null;
		logout_view_ctrl = null;
		
		model = AngelsClient.getInstance();
		
		metaioSDK.setTrackingConfiguration("QRCODE");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Shows the screen for the state the model already holds, e.g. DEPARTMENTS_AUTO flips to
		// child 5.
		displayMainLayout( model.getVisualizationState() );
	}
	
	@Override
	public void onBackPressed()
	{
		model.resetAll();
		
		// release department navigation view controller
		if( dep_navig_view_ctrl != null )
			dep_navig_view_ctrl.release();
		
		super.onBackPressed();
	}
	
	@Override
	public void onDrawFrame()
	{
		super.onDrawFrame();
		
		if (metaioSDK != null)
		{
			// The else-if chain forwards the frame to at most one controller, the first whose
			// layout test is true and whose instance exists.
			if( model.isLoginAutoLayout() && login_auto_view_ctrl != null )
				login_auto_view_ctrl.onDrawFrame();
			else if( model.isHospitalsAutoLayout() && hospitals_auto_view_ctrl != null )
				hospitals_auto_view_ctrl.onDrawFrame();
			else if( model.isDepartmentsAutoLayout() && deps_auto_view_ctrl != null )
				deps_auto_view_ctrl.onDrawFrame();
			else if( model.isDepartmentNavigationLayout() && dep_navig_view_ctrl != null )
				dep_navig_view_ctrl.onDrawFrame();
			else if( model.isDepartmentTrainingLayout() && dep_training_view_ctrl != null )
				dep_training_view_ctrl.onDrawFrame();
		}
	}
	
	@Override
	protected void onGeometryTouched( final IGeometry geometry )
	{
		// Geometry touches are handled only in the navigation layout; in every other layout they
		// are dropped.
		if( model.isDepartmentNavigationLayout() )
		{
			if( dep_navig_view_ctrl != null )
				dep_navig_view_ctrl.handleGeometryTouch( geometry );
		}
	}

	@Override
	protected IMetaioSDKCallback getMetaioSDKCallbackHandler() {
		return null;
	}
	
	public void logOperation( String text )
	{
		Log.i("ANGELS", text);
	}
	
	public void displayMainLayout( ANGELS_VISUALIZATION_STATE which_layout )
	{
		// check that load layout is still there;
		// if it is gone, leave the activity
		View load_layout = findViewById( R.id.loading_data_layout );
		// If the loading panel is not found in the current view, onBackPressed resets the model
		// and closes the activity instead of switching screens.
		if( load_layout == null )
		{
			this.onBackPressed();
		}
		else
		{
			load_layout.setVisibility( View.GONE );
			
			// Child indexes in wrapper_layout: LOGIN_MANUAL 0, LOGIN_AUTO 1, HOSPITALS_MANUAL 2,
			// HOSPITALS_AUTO 3, DEPARTMENTS_MANUAL 4, DEPARTMENTS_AUTO 5, DEPARTMENT_NAVIGATION 6,
			// DEPARTMENT_TRAINING 7; any other state leaves -1 and the flipper unchanged.
			int whichChild = -1;
			if( which_layout == ANGELS_VISUALIZATION_STATE.LOGIN_AUTO )
			{
				whichChild = 1;
				
				// Logout controls are hidden on automatic login, while the automatic hospital and
				// department screens create the logout controller.
				findViewById( R.id.logout_layout ).setVisibility( View.GONE );
				
				// release department navigation view controller
				if( dep_navig_view_ctrl != null )
					dep_navig_view_ctrl.release();
				
				// instantiate view controller
				if( login_auto_view_ctrl == null )
					login_auto_view_ctrl = new LoginAutoViewController( Angels40_main_metaio.this );
			}
			else if( which_layout == ANGELS_VISUALIZATION_STATE.LOGIN_MANUAL )
			{
				whichChild = 0;
				
				// instantiate view controller
				if( login_manual_view_ctrl == null )
					login_manual_view_ctrl = new LoginManualViewController( Angels40_main_metaio.this );
			}
			else if( which_layout == ANGELS_VISUALIZATION_STATE.HOSPITALS_AUTO )
			{
				whichChild = 3;
				
				// instantiate logout button
				if( logout_view_ctrl == null )
					logout_view_ctrl = new LogoutViewController( Angels40_main_metaio.this );
				
				// instantiate view controller
				if( hospitals_auto_view_ctrl == null )
					hospitals_auto_view_ctrl = new HospitalsAutoViewController( Angels40_main_metaio.this );
			}
			else if( which_layout == ANGELS_VISUALIZATION_STATE.HOSPITALS_MANUAL )
			{
				whichChild = 2;
				
				// instantiate view controller
				if( hospitals_manual_view_ctrl == null )
					hospitals_manual_view_ctrl = new HospitalsManualViewController( Angels40_main_metaio.this );
			}
			else if( which_layout == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO )
			{
				whichChild = 5;
				
				// instantiate logout button
				if(logout_view_ctrl == null )
					logout_view_ctrl = new LogoutViewController( Angels40_main_metaio.this );
				
				// instantiate view controller
				if( deps_auto_view_ctrl == null )
					deps_auto_view_ctrl = new DepartmentsAutoViewController( Angels40_main_metaio.this );
				
				// Clears the last scanned department tag each time this screen is shown, so a
				// later navigation screen cannot reuse a tag from an earlier visit.
				deps_auto_view_ctrl.department_tag_scanned = "";
			}
			else if( which_layout == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_MANUAL )
			{
				String TEXT_SELECTED_HOSPITAL = this.getResources().getString( R.string.text_selected_hospital_description );
				
				whichChild = 4;
				
				((TextView)findViewById( R.id.departments_list_manual_selected_hospital )).setText( TEXT_SELECTED_HOSPITAL + " " + model.getCurrentHospital().getName() );
				
				// instantiate view controller
				if( deps_manual_view_ctrl == null )
					deps_manual_view_ctrl = new DepartmentsManualViewController( Angels40_main_metaio.this );
			}
			else if( which_layout == ANGELS_VISUALIZATION_STATE.DEPARTMENT_NAVIGATION )
			{
				whichChild = 6;
				
				// instantiate view controller
				if( dep_navig_view_ctrl == null )
					dep_navig_view_ctrl = new DepartmentNavigationViewController( Angels40_main_metaio.this );
				
				// initialize TAGS
				boolean tags_inited = false;
				// Navigation starts from the tag scanned on the automatic departments screen when
				// there is one; if that controller was never created or no tag was scanned,
				// initTAGS gets an empty string.
				if( deps_auto_view_ctrl != null && !deps_auto_view_ctrl.department_tag_scanned.isEmpty() )
				{
					tags_inited = true;
					dep_navig_view_ctrl.initTAGS( deps_auto_view_ctrl.department_tag_scanned );
				}
				
				if( !tags_inited )
					dep_navig_view_ctrl.initTAGS( "" );
			}
			else if( which_layout == ANGELS_VISUALIZATION_STATE.DEPARTMENT_TRAINING )
			{
				whichChild = 7;
				
				// instantiate view controller
				if( dep_training_view_ctrl == null )
					dep_training_view_ctrl = new DepartmentTrainingViewController( Angels40_main_metaio.this );
			}
			
			if( whichChild != -1 )
			{
				ViewFlipper vf = (ViewFlipper)findViewById( R.id.wrapper_layout );
				vf.setDisplayedChild( whichChild );
			}
		}
	}
	
	public void showLoadingLayout( boolean show )
	{
		// Assumes loading_data_layout is present in the current layout; unlike displayMainLayout,
		// this method does not check for it.
		ViewGroup loadingLayout = (ViewGroup)findViewById( R.id.loading_data_layout );
		
		if( show )
			loadingLayout.setVisibility( View.VISIBLE );
		else
			loadingLayout.setVisibility( View.GONE );
	}
	
	// control over application visibility
	// (calling resources creation and deletion)
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Passing null stops sensor callbacks while paused; onResume registers this activity
		// again.
		if( mSensors != null )
			mSensors.registerCallback( null );
		
		model.resetAll();
		
		// release resources in department navigation view controller
		if( dep_navig_view_ctrl != null )
			dep_navig_view_ctrl.release();
		
		// stop checking the connection of the device
		connection_listener_handler.removeCallbacks( connection_listener );
		// The activity ends each time it leaves the foreground, so coming back means a new
		// instance whose onStart shows the model's state.
		finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if( mSensors != null )
			mSensors.registerCallback( this );
		
		// The Runnable reposts itself at the end of every run, forming a repeating check until
		// onPause removes it.
		connection_listener = new Runnable()
		{
			@Override
			public void run()
			{
				// check connectivity
				ConnectivityManager cm = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
				boolean is_online = ( cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected() );
				
				// While the network stays down, each check sets the flag and shows the notice
				// again; getting back online only clears the flag, with no message.
				if( !is_online )
				{
					MobileRequest.IS_OFFLINE = true;
					
					String OFFLINE_MODE_DESCRIPTION = getResources().getString( R.string.offline_mode_description );
					CustomToastManager.showToast(Angels40_main_metaio.this, OFFLINE_MODE_DESCRIPTION, Toast.LENGTH_LONG, Gravity.CENTER );
				}
				else
					MobileRequest.IS_OFFLINE = false;
				
				connection_listener_handler.postDelayed( connection_listener, CONNECTION_LISTENER_DELAY );
			}
		};

		// The first check is delayed too, so connectivity is first tested five minutes after
		// resuming.
		connection_listener_handler.postDelayed( connection_listener, CONNECTION_LISTENER_DELAY );
	}

	@Override
	public void onGravitySensorChanged( float[] gravity )
	{}

	@Override
	public void onHeadingSensorChanged( float[] orientation )
	{}

	@Override
	public void onLocationSensorChanged( LLACoordinate location )
	{}
	
	public void hideCurrentLayout()
	{
		// hide surface view containing current view layout
		findViewById( R.id.department_navigation_layout ).setVisibility( View.GONE );
		// Swaps the navigation container out for the dummy container; showCurrentLayout does the
		// reverse.
		findViewById( R.id.dummy_content_layout ).setVisibility( View.VISIBLE );
	}
	
	public void showCurrentLayout()
	{
		// clean dummy container and set it hidden
		RelativeLayout r = (RelativeLayout)findViewById( R.id.dummy_content_layout );
		// Removing all children also removes any button added by setButton, so it must be added
		// again the next time the dummy container is used.
		r.removeAllViews();
		r.setVisibility( View.GONE );
		
		// shows current layout container for surface view
		findViewById( R.id.department_navigation_layout ).setVisibility( View.VISIBLE );
	}
	
	public void setButton( Button close_b )
	{
		// set a button on top right corner of the screen
		// parent is the dummy layout
		RelativeLayout r = (RelativeLayout)findViewById( R.id.dummy_content_layout );
        
		// create params for button
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		// Both rules pin the button to the dummy container's top-right corner while it keeps its
		// wrapped size.
		rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		rlp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		close_b.setLayoutParams( rlp );
		
        // add the button to the screen
        r.addView( close_b );
	}
}
