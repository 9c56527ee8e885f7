/*
 * Drives the department navigation screen of an augmented-reality app. The screen starts in QR
 * scanning mode. A scanned tag id switches the SDK to orientation tracking and places one
 * billboard per department tag, plus a floor map, around the operator. A timer returns the screen
 * to scanning. Tapping a tag, a billboard or a list row requests that tag's contents
 * asynchronously. When they arrive, displayVisualContents shows them either in a detail panel or
 * as AR geometry anchored to the tag's image. Geometry work is queued on the render surface and
 * widget work is posted to the UI thread; shared flags such as is_qr_scanning, init_done and
 * is_ar_visualization decide what onDrawFrame does each frame. A training mode narrows the visible
 * tags to those of the current step and counts scanned tags towards completing it.
 */
package com.cydarix.angels_sk.controller.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.AudioContent;
import com.cydarix.angels_sk.entity.CONTENT_CRITICAL_LEVEL;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.entity.DepartmentMap;
import com.cydarix.angels_sk.entity.ImageContent;
import com.cydarix.angels_sk.entity.TAG;
import com.cydarix.angels_sk.entity.ThreeDContent;
import com.cydarix.angels_sk.entity.Training;
import com.cydarix.angels_sk.entity.TrainingTAG;
import com.cydarix.angels_sk.entity.VideoContent;
import com.cydarix.angels_sk.entity.VisualContent;
import com.cydarix.angels_sk.util.CompassReadingSensorManager;
import com.cydarix.angels_sk.util.MetaioImageTrackerCreator;
import com.cydarix.angels_sk.util.VisualContentComparator;
import com.cydarix.angels_sk.view.CheckBoxARDisplayContent;
import com.cydarix.angels_sk.view.CustomToastManager;
import com.cydarix.angels_sk.view.NavigableLayoutListener;
import com.cydarix.angels_sk.view.OverlayMapTagDisplayContent;
import com.cydarix.angels_sk.view.RiskCategoryListener;
import com.cydarix.angels_sk.view.RiskRowAdapter;
import com.cydarix.angels_sk.view.TrainingRowAdapter;
import com.cydarix.angels_sk.view.TrainingTAGRowAdapter;
import com.metaio.sdk.MetaioDebug;
import com.metaio.sdk.jni.EGEOMETRY_TYPE;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.IRadar;
import com.metaio.sdk.jni.Rotation;
import com.metaio.sdk.jni.TrackingValuesVector;
import com.metaio.sdk.jni.Vector3d;
import com.metaio.tools.io.AssetsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Vector;

/**
 * Holds per-department navigation state between initTAGS and release. Several vectors are indexed
 * in the same order as the department's tag list, so a tag at index i owns billboard i and map
 * marker i.
 */
public class DepartmentNavigationViewController extends AngelsViewController
{
	/**
	 * 240 * 1000 = 240000 ms, so navigation falls back to QR scanning four minutes after the last
	 * successful tag scan.
	 */
	private int navigation_timeout_millis = 240 * 1000; //milliseconds
	
	private ImageView compass_image_view;
	private RelativeLayout map_image_layout;
	private ImageView map_image_view;
	
	/**
	 * One 32x32 marker per department tag on the overlay map, added in the same order as the tags
	 * so enableRiskCategory and displayOverlayMap can address a tag's marker by its list index.
	 */
	private Vector<ImageView> map_tag_views;
	
	private Handler navigation_timeout;
	private Runnable timeout_runnable_callback;
	
	/**
	 * Tag whose contents are being shown or requested; the close and AR dialogs log it and credit
	 * it to training.
	 */
	private TAG current_displayed_tag;
	/**
	 * Tag last resolved from a QR scan, used by the info button and the pie shortcut to open its
	 * contents.
	 */
	private TAG current_tag;
	
	private IRadar map_radar;
	/**
	 * One billboard geometry per tag, built in initMetaioGeometry and replaced on the render
	 * thread in initTAGS; each billboard's name is its tag id, which handleGeometryTouch uses to
	 * look the tag up.
	 */
	private Vector<IGeometry> billboards_navigation;
	private IGeometry grid_map;
	private IGeometry white_map;
	
	/**
	 * Tag id passed to initTAGS; when not empty, initMetaioGeometry positions the scene from it
	 * right after building geometry, as if that tag had just been scanned.
	 */
	private String scanned_department_tag;
	/**
	 * Geometries created for the current AR content view; they are unloaded before each new AR
	 * layout, on a new scan and on release.
	 */
	private Vector<IGeometry> displayed_ar_geometry; 
	
	private boolean is_qr_scanning; //false -> navigation mode is active, true -> scanning for department tag
	private boolean is_ar_visualization; //true -> content visualized in AR
	/**
	 * True while the overlay map is open; onDrawFrame then rotates it with the device heading, but
	 * only outside scanning and AR modes.
	 */
	private boolean overlay_map_displayed;
	/**
	 * show_grid and show_map are kept mutually exclusive by the two toggle listeners and both
	 * reset to false whenever scanning restarts.
	 */
	private boolean show_grid;
	private boolean show_map;
	private NavigableLayoutListener navigable_layout_listener;
	
	/**
	 * Contents of the last requested tag, filled through addVisualContent. After sorting, the last
	 * four entries are text blocks and the rest are media.
	 */
	private Vector<VisualContent> content;
	private CompassReadingSensorManager compass_manager;
	
	/**
	 * Gate for onDrawFrame: it stays false from initTAGS(String) until geometry is built or a scan
	 * has been handled, so frames do nothing in between.
	 */
	private boolean init_done;
	
	/**
	 * Metres-to-texture scale computed with the floor map texture, reused by updateNavigation to
	 * convert the operator position into a map translation.
	 */
	private float white_map_scale_factor;
	/**
	 * white_map_scale_norm_x and _y give the map's extent on a 0..100 scale along each axis after
	 * padding to a square; the longer side is 100.
	 */
	private float white_map_scale_norm_x;
	private float white_map_scale_norm_y;
	
	/**
	 * Critical alarm player, created anew by each initTAGS and released either on completion or
	 * unplayed when no critical tag exists.
	 */
	private MediaPlayer alert_mp;
	private MediaPlayer alert_mp_tags;
	
	/**
	 * Set while the risk list shows only critical tags; the next press of the list toggle restores
	 * the full tag list and clears it.
	 */
	private boolean close_critical_alerts = false;
	
	/**
	 * When true, initTAGS skips building SDK geometry so that initMetaioGeometry must be triggered
	 * by some other path.
	 */
	public boolean waitForMetaioSDK = false;
	//-------------
	private static final String TAG_READ_TAG = "TAG_READ";	
	
	//------------- training
	private final String TRAINING_LOG_TAG = "TRAINING";
	/**
	 * Empty means no training is selected. Training is active only when this is set and
	 * num_current_training_step is non-zero.
	 */
	private String selected_training_id = "";
	/**
	 * 1-based step of the running training; 0 means training is not running even when an id is
	 * selected.
	 */
	private int num_current_training_step = 0;
	
	private TrainingRowAdapter tra = null;
	/**
	 * Time in ms of the last "invalid training tag" toast, used to throttle that toast to one per
	 * 1.5 s.
	 */
	private long training_tag_scan_timeout = 0;
	//----------------------------------------
	private Vector<TextView> textview_contents_to_enlarge = null;

	//-----------------------
	private RiskRowAdapter rra = null;
	
	/**
	 * Needs the activity's layout already inflated, since the listener setup looks up its views.
	 * Radar creation is only queued on the render surface, so map_radar may still be null right
	 * after construction.
	 */
	public DepartmentNavigationViewController(Angels40_main_metaio act)
	{
		super(act);
		
		this.content = null;
		this.map_radar = null;
		this.billboards_navigation = null;
		this.grid_map = null;
		this.white_map = null;
		this.map_image_layout = null;
		this.map_image_view = null;
		this.compass_image_view = null;
		this.map_tag_views = null;
		this.current_displayed_tag = null;
		this.current_tag = null;
		this.displayed_ar_geometry = null;
		this.is_qr_scanning = false;
		this.is_ar_visualization = false;
		this.overlay_map_displayed = false;
		this.navigable_layout_listener = null;
		this.show_grid = false;
		this.show_map = false;
		
		// The compass manager's start accuracy is turned on during navigation and off during
		// scanning by the two timeout methods below.
		this.compass_manager = new CompassReadingSensorManager(act);
		// Handler bound to the constructing thread's looper; the timeout callback therefore runs
		// resetTimeoutNavigation on that thread.
		this.navigation_timeout = new Handler();
		this.timeout_runnable_callback = new Runnable() {
		     public void run() {
		    	 resetTimeoutNavigation();
		     }
		};
		
		// Queued rather than run here because radar creation goes through the SDK on the render
		// thread.
		this.reInitRadar();
		
		this.loadEventsListeners();
		
		this.loadTrainingEventListeners();
	}
	
	/**
	 * Wires every button of the navigation screen once. Most handlers only toggle layout
	 * visibility or delegate to the methods below. The risk category buttons pass themselves, an
	 * all-categories flag and a category id to RiskCategoryListener.
	 */
	private void loadEventsListeners()
	{
		//-------------------- risk filter 
		this.activity.findViewById(R.id.img_button_ban_categories).setOnClickListener(new RiskCategoryListener(this, false, "ban"));
		this.activity.findViewById(R.id.img_button_emergency_categories).setOnClickListener(new RiskCategoryListener(this, false, "emergency"));
		this.activity.findViewById(R.id.img_button_need_categories).setOnClickListener(new RiskCategoryListener(this, false, "need"));
		
		// The warning button does not filter directly; it swaps the main category bar for the
		// numbered risk category bar.
		this.activity.findViewById(R.id.img_button_warning_categories).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						activity.findViewById(R.id.department_navigation_main_categories_layout).setVisibility(View.GONE);
						activity.findViewById(R.id.department_navigation_risk_categories_layout).setVisibility(View.VISIBLE);
					}
				});
		
		// A checked toggle hides the categories toolbar and an unchecked one shows it, so the
		// toggle reads as "toolbar hidden".
		this.activity.findViewById(R.id.department_navigation_show_toolbar).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						ToggleButton v1 = (ToggleButton) v;
						if (v1.isChecked())
							activity.findViewById(R.id.department_navigation_categories_toolbar_layout).setVisibility(View.GONE);
						else
							activity.findViewById(R.id.department_navigation_categories_toolbar_layout).setVisibility(View.VISIBLE);
					}});
		
		// Numbered categories 1 to 6 share one icon elsewhere in this file but are filtered
		// separately here by their ids.
		this.activity.findViewById(R.id.img_button_risk_category1).setOnClickListener(new RiskCategoryListener(this, false, "1"));
		this.activity.findViewById(R.id.img_button_risk_category2).setOnClickListener(new RiskCategoryListener(this, false, "2"));
		this.activity.findViewById(R.id.img_button_risk_category3).setOnClickListener(new RiskCategoryListener(this, false, "3"));
		this.activity.findViewById(R.id.img_button_risk_category4).setOnClickListener(new RiskCategoryListener(this, false, "4"));
		this.activity.findViewById(R.id.img_button_risk_category5).setOnClickListener(new RiskCategoryListener(this, false, "5"));
		this.activity.findViewById(R.id.img_button_risk_category6).setOnClickListener(new RiskCategoryListener(this, false, "6"));
		// The empty category id pairs with the true flag, which selects the enable-all path
		// instead of a single category.
		this.activity.findViewById(R.id.img_button_enable_all_categories).setOnClickListener(new RiskCategoryListener(this, true, ""));
		
		this.activity.findViewById(R.id.button_back_categories_list).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						activity.findViewById(R.id.department_navigation_main_categories_layout).setVisibility(View.VISIBLE);
						activity.findViewById(R.id.department_navigation_risk_categories_layout).setVisibility(View.GONE);
					}
				});
		//----------------------------------------------
		
		this.activity.findViewById(R.id.department_navigation_button_display_risks_listview).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{	
						// Undoes the critical-only filter set by displayCriticalAlerts, so the
						// list opened next shows every department tag again.
						if (close_critical_alerts)
						{
							close_critical_alerts = false;
							rra.addAll(model.getCurrentDepartment().getMap().getDepartment_tags());
						}
						
						// The toggle's new checked state decides between showing and hiding the
						// list.
						displayRisksListView(((ToggleButton) v).isChecked());
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_start_tag_scanning).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Restarts scanning on demand, the same path the navigation timeout takes.
						resetTimeoutNavigation();
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_display_grid).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Turning the grid on forces the floor map off and unchecks its toggle.
						// Turning the grid off sets show_map true but leaves the map as it was,
						// because the branch below runs only when show_map is false.
						show_grid = ((ToggleButton) v).isChecked();
						show_map = !show_grid;
						
						if (grid_map != null)
							grid_map.setVisible(show_grid);
						if (!show_map)
						{
							if (white_map != null)
								white_map.setVisible(show_map);
							((ToggleButton) activity.findViewById(R.id.department_navigation_button_display_map)).setChecked(show_map);
						}
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_display_map).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Mirror of the grid toggle: the map on forces the grid off, the map off
						// leaves the grid untouched.
						show_map = ((ToggleButton) v).isChecked();
						show_grid = !show_map;
						
						if (white_map != null)
							white_map.setVisible(show_map);
						if (!show_grid)
						{
							if (grid_map != null)
								grid_map.setVisible(show_grid);
							((ToggleButton) activity.findViewById(R.id.department_navigation_button_display_grid)).setChecked(show_grid);
						}
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_back).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Leaves only when the model accepts the switch to automatic department
						// mode; release runs before initCurrentLayout so geometry unloads and
						// sensors unregister before the next layout starts.
						if (model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO))
						{
							release();
							
							initCurrentLayout();
						}
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_training_mode).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						displayTrainingsList();
					}
				});

		this.activity.findViewById(R.id.department_navigation_button_close_visual_content).setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Closing the content panel asks for confirmation. Confirming counts as
						// having read the tag: it writes a TAG_READ log entry and credits the tag
						// to the current training step.
						String close_message = activity.getResources().getString(R.string.dep_nav_close_visual_content_message);
						String title =  activity.getResources().getString(R.string.dep_nav_close_visual_content_title);
						String yes_text =  activity.getResources().getString(R.string.yes_button_text);
						String no_text =  activity.getResources().getString(R.string.no_button_text);
						
						AlertDialog.Builder builder = CustomToastManager.initDialog(activity, title, close_message);
						builder.setPositiveButton(yes_text, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								// Null when nothing was opened, in which case the panel only
								// closes and nothing is logged.
								if (current_displayed_tag != null)
								{
									model.getDataAccessController().getCache().logUserAction(model.getLoggedInOperator().getID(), TAG_READ_TAG, "OK", "TAG read: " + current_displayed_tag.getID());
									updateTrainingStatus(current_displayed_tag);
								}
								
								activity.findViewById(R.id.department_navigation_visual_content_container_layout).setVisibility(View.GONE);
							}
						});
						
						builder.setNegativeButton(no_text, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
							}
						});
						
						builder.show();
					}});
		
		this.activity.findViewById(R.id.department_navigation_button_back_details).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						v.setVisibility(View.GONE);
						ViewFlipper vf = (ViewFlipper) activity.findViewById(R.id.department_navigation_visual_content_flipper_layout);
						vf.setDisplayedChild(0);
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_go_details).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						activity.findViewById(R.id.department_navigation_button_back_details).setVisibility(View.VISIBLE);
						ViewFlipper vf = (ViewFlipper) activity.findViewById(R.id.department_navigation_visual_content_flipper_layout);
						vf.setDisplayedChild(1);
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_start_ar_visualization).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Same confirmation and logging as closing the panel, after which the
						// contents are shown in AR instead.
						String close_message = activity.getResources().getString(R.string.dep_nav_close_visual_content_message);
						String title =  activity.getResources().getString(R.string.dep_nav_close_visual_content_title);
						String yes_text =  activity.getResources().getString(R.string.yes_button_text);
						String no_text =  activity.getResources().getString(R.string.no_button_text);

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(close_message)
							   .setTitle(title);
						
						builder.setPositiveButton(yes_text, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								if (current_displayed_tag != null)
								{
									model.getDataAccessController().getCache().logUserAction(model.getLoggedInOperator().getID(), TAG_READ_TAG, "OK", "TAG read: " + current_displayed_tag.getID());
									updateTrainingStatus(current_displayed_tag);
								}
								
								activity.findViewById(R.id.department_navigation_visual_content_container_layout).setVisibility(View.GONE);
								// Runs after the panel is hidden so AR content is not covered by
								// it; enterARMode does nothing when no tag is set.
								enterARMode();
							}
						});
						
						builder.setNegativeButton(no_text, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
							}
						});
						
						builder.create();
						builder.show(); 
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_overlay_map_close).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Clearing the flag stops onDrawFrame from rotating the hidden map.
						overlay_map_displayed = false;
						activity.findViewById(R.id.department_navigation_overlay_map_layout).setVisibility(View.GONE);
					}
				});

		// Hidden until updateNavigation resolves a scanned tag and fills in its name and icons.
		Button button_current_tag = (Button) this.activity.findViewById(R.id.department_navigation_button_info_current);
		button_current_tag.setVisibility(View.GONE);
		button_current_tag.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Copies the scanned tag into current_displayed_tag first so the close
						// dialogs later log and credit the right tag.
						if (current_tag != null)
						{
							current_displayed_tag = current_tag;
							onRiskTagClicked(current_tag);
						}
					}
				});
		
		//-------------------------------------------------
		ListView v = (ListView) this.activity.findViewById(R.id.department_navigation_listview_risks);
		// Rows can be filtered by category or training, so the row position is mapped back to the
		// tag's index in the department list before opening it.
		v.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, 
							View itemView, int position, long id) 
					{
						openRiskTagContentView(rra.getRealPosition(position));
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_close_listview_risks).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view) 
					{
						// Goes through the toggle's own click so its checked state and the
						// critical-list reset stay in step with the list visibility.
						activity.findViewById(R.id.department_navigation_button_display_risks_listview).performClick();
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_pie).setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View view) 
					{
						// Tapping the animated pie hides it and opens the scanned tag's contents;
						// without a scanned tag the tap does nothing.
						if (current_tag != null)
						{
							activity.findViewById(R.id.department_navigation_pie_layout).setVisibility(View.GONE);
							current_displayed_tag = current_tag;
							onRiskTagClicked(current_tag);
						}
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_close_pie).setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View view) 
					{		
						activity.findViewById(R.id.department_navigation_pie_layout).setVisibility(View.GONE);
					}
				});
		
		this.activity.findViewById(R.id.department_navigation_button_increase_font).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View view) 
					{
						// Each press changes the content text by 2 px; the minus button below uses
						// -2.
						addTextSize(2);
					}});
		
		this.activity.findViewById(R.id.department_navigation_button_decrease_font).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View view) 
					{
						addTextSize(-2);
					}});

	}
	
	/**
	 * Opens a tag by its index in the department list. During training, tags outside the current
	 * step are refused and only a throttled toast appears.
	 */
	public void openRiskTagContentView(int pos)
	{
		Department dp = this.model.getCurrentDepartment();
		TAG t = dp.getMap().getDepartment_tags().get(pos);
		if (this.checkTrainingStatus(t))
		{
			this.current_displayed_tag = t;
			onRiskTagClicked(t);
		}
	}
	
	/**
	 * Returns to QR scanning: clears the mode flags, hides all navigation geometry and loads the
	 * QR tracking configuration. A pending timeout is cancelled because the state it would restore
	 * is already in place. Flags and SDK calls run on the calling thread; only the widget changes
	 * are posted to the UI thread.
	 */
	private void resetTimeoutNavigation()
	{
		this.compass_manager.setStartAccuracy(false);
		
		this.show_grid = false;
		this.show_map = false;
		this.is_qr_scanning = true;
		this.is_ar_visualization = false;
		this.overlay_map_displayed = false;
		
		if (this.map_radar != null)
			this.map_radar.setVisible(false);
		if (this.grid_map != null)
			this.grid_map.setVisible(false);
		if (this.white_map != null)
			this.white_map.setVisible(false);
		
		// With this configuration onDrawFrame reads QR payloads from the tracking values;
		// updateNavigation later replaces it with orientation tracking.
		this.metaioSDK.setTrackingConfiguration("QRCODE");
		
		this.navigation_timeout.removeCallbacks(timeout_runnable_callback);
		
		this.runOnActivityThread(new Runnable() 
		{
			@Override
			public void run() {
				activity.findViewById(R.id.department_navigation_categories_layout).setVisibility(View.GONE);
				activity.findViewById(R.id.department_navigation_pie_layout).setVisibility(View.GONE);
				activity.findViewById(R.id.department_navigation_button_info_current).setVisibility(View.GONE);
				activity.findViewById(R.id.department_navigation_overlay_map_layout).setVisibility(View.GONE);
				
				activity.findViewById(R.id.department_navigation_qr_code_scan_layout).setVisibility(View.VISIBLE);
				
				((ToggleButton) activity.findViewById(R.id.department_navigation_button_display_map)).setChecked(false);
				((ToggleButton) activity.findViewById(R.id.department_navigation_button_display_grid)).setChecked(false);
			}
		});
	}
	
	/**
	 * Enters navigation mode and schedules the automatic return to scanning after
	 * navigation_timeout_millis.
	 */
	private void setTimeoutNavigation()
	{
		this.is_qr_scanning = false;
		this.compass_manager.setStartAccuracy(true);
		
		// Posts the callback without removing an earlier one; each scan path that reaches here
		// goes through resetTimeoutNavigation or the initial state, which remove pending
		// callbacks.
		this.navigation_timeout.postDelayed(timeout_runnable_callback, this.navigation_timeout_millis);
		
		this.runOnActivityThread(new Runnable() 
		{
			@Override
			public void run() {
				activity.findViewById(R.id.department_navigation_categories_layout).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.department_navigation_qr_code_scan_layout).setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Requests are dropped while the model is still retrieving data, so a second tap cannot
	 * overlap a request in flight.
	 */
	private void onRiskTagClicked(TAG t)
	{		
		if (this.model.isDataRetrieving())
			return;
		
		this.is_ar_visualization = false;
		this.sendTAGContentsRequest(t);
	}
	
	/**
	 * Hiding the list also hides the categories bar only in scanning mode, because that bar is
	 * visible during navigation and must stay so.
	 */
	private void displayRisksListView(boolean display)
	{
		View v = this.activity.findViewById(R.id.department_navigation_listview_risks_layout);
		if (display)
		{
			this.activity.findViewById(R.id.department_navigation_categories_layout).setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
		}
		else
		{
			if (this.is_qr_scanning) //in scanning mode the categories are hidden too
				this.activity.findViewById(R.id.department_navigation_categories_layout).setVisibility(View.GONE);
			
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Renders a 300x140 PNG label for one tag into the cache directory and returns its path. The
	 * label holds a category icon, a criticality icon and up to two lines of risk name. The path
	 * is null when drawing or saving fails, and the empty string is never returned.
	 */
	private String createBillboardTexture(TAG t)
	{
		String texturepath = "";
		
		try{
			// The file name is the tag id, so each tag keeps one texture file that is overwritten
			// on every init.
			texturepath = this.activity.getCacheDir()+"/"+ t.getID() + ".png";
			
			// Two rounded rectangles form the label: the outer one in text color and the inner one
			// inset 5 px in background color, which leaves a 5-px border.
			Bitmap billboard = Bitmap.createBitmap(300, 140, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(billboard);
			
			Paint mPaint = new Paint();
			mPaint.setColor(this.activity.getResources().getColor(R.color.text_color));
			c.drawRoundRect(new RectF(0, 0, 300, 140), 15, 15, mPaint);
			
			Paint mPaint1 = new Paint();
			mPaint1.setColor(this.activity.getResources().getColor(R.color.listview_item_background));
			c.drawRoundRect(new RectF(5, 5, 295, 135), 15, 15, mPaint1);
			
			//------------------ draw icons
			Paint mPaint2 = new Paint();

			Bitmap risk_category_bmp = null;
			if (t.getRisk_attached().getCategory().getId().equals("1") )
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.warning);
			else if (t.getRisk_attached().getCategory().getId().equals("2"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.warning);
			else if (t.getRisk_attached().getCategory().getId().equals("3"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.warning);
			else if (t.getRisk_attached().getCategory().getId().equals("4"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.warning);
			else if (t.getRisk_attached().getCategory().getId().equals("5"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.warning);
			else if (t.getRisk_attached().getCategory().getId().equals("6"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.warning);
			else if (t.getRisk_attached().getCategory().getId().equals("ban"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ban);
			else if (t.getRisk_attached().getCategory().getId().equals("need"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.need);
			else if (t.getRisk_attached().getCategory().getId().equals("emergency"))
				risk_category_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.emergency);
			
			// Category ids outside the nine known values leave no icon, and the drawing is
			// skipped.
			if (risk_category_bmp != null)
				c.drawBitmap(risk_category_bmp, 5, 38, mPaint2);
			
			Bitmap risk_critical_bmp = null;
			// Unknown critical levels fall back to the same icon as NOT_CRITICAL.
			switch (t.getRisk_attached().getCritical_level())
			{
				case NOT_CRITICAL:
					risk_critical_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.critical_no);
					break;
				case LOW:
					risk_critical_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.critical_low);
					break;
				case MEDIUM:
					risk_critical_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.critical_medium);
					break;
				case HIGH:
					risk_critical_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.critical_high);
					break;
				case VERY_HIGH:
					risk_critical_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.critical_very_high);
					break;
				default:
					risk_critical_bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.critical_no);
					break;
			}
			
			if (risk_critical_bmp != null)
				c.drawBitmap(risk_critical_bmp, 270, 58, mPaint2);
			//---------------------------------------------
			
			mPaint2.setColor(this.activity.getResources().getColor(R.color.text_color));
			// Text is drawn at x = 80 between the two icons. The first baseline is at y = 80 and a
			// second line at 80 + 33 = 113, each at most 155 px wide.
			mPaint2.setTextSize(32);
			mPaint2.setTypeface(Typeface.DEFAULT_BOLD);
			float y = 80;
			float x = 80;
			int i;
			

			if (t.getRisk_attached().getName().length() > 0)
			{
				String n = t.getRisk_attached().getName().trim();
				// breakText returns how many characters fit in 155 px, so the name is split there.
				i = mPaint2.breakText(n, true, 155, null);
				
				c.drawText(n.substring(0, i), x, y, mPaint2);

				// When the rest still overflows a second line, it is re-broken to 135 px and "..."
				// is appended, so the ellipsis fits in roughly the same width. The label never has
				// more than two lines.
				if (i < n.length())
				{
					n = n.substring(i);
					y += 33;
					i = mPaint2.breakText(n, true, 155, null);
					if (i < n.length())
					{
						i = mPaint2.breakText(n, true, 135, null);
						c.drawText(n.substring(0, i) + "...", x, y, mPaint2);
					}
					else
					{
						c.drawText(n.substring(0, i), x, y, mPaint2);
					}
				}
			}
			

			// Write the image to a file
			try {
				// PNG ignores the quality argument of 90, so the texture is lossless.
				FileOutputStream out = new FileOutputStream(texturepath);
				billboard.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();

				MetaioDebug.log("Texture file is saved to "+texturepath);
			}
			catch (Exception e) {
				MetaioDebug.log("Failed to save texture file");
				e.printStackTrace();
				billboard.recycle();
				
				// A failed save returns null, which later makes the SDK geometry creation for this
				// tag get null as its path.
				texturepath = null;
			}
		}
		catch (Exception e)
		{
			MetaioDebug.log("Error creating billboard texture: "+e.getMessage());
			MetaioDebug.printStackTrace(Log.DEBUG, e);
			texturepath = null;
		}
		return texturepath;
	}
	
	/**
	 * Handles a scanned tag id. It updates the info button, alarm and pie on the UI thread and
	 * clears AR geometry on the render thread. It then starts the navigation timeout and places
	 * the floor map and every other tag's billboard relative to the scanned tag's position.
	 * Unknown ids only mark init done, so scanning continues on the next frame.
	 */
	private void updateNavigation(String current_tag_id)
	{
		DepartmentMap m = this.model.getCurrentDepartment().getMap();		
		
		TAG tag = m.getTAG(current_tag_id);

		// Setting init_done on an unknown id lets onDrawFrame keep polling QR values; in the
		// initial call from initMetaioGeometry it also ends initialisation.
		if (tag == null)
		{
			this.init_done = true;
			return;
		}
		
		// In training, a tag outside the current step stops here, before current_tag or the
		// timeout change.
		if (!this.checkTrainingStatus(tag)) return; //we are in training and this tag is not affecting us --> skip all
		
		this.current_tag = tag;
		
		this.runOnActivityThread(new Runnable() 
		{
			@Override
			public void run() {
				
				// Each known category picks a pie animation, an alarm sound and a left icon; the
				// numbered categories 1 to 6 all use the risk variants.
				int alarm_res_id = -1;
				int pie_res_id = -1;
				Button b = (Button) activity.findViewById(R.id.department_navigation_button_info_current);
				b.setText(current_tag.getRisk_attached().getName());
				
				Drawable img_left = null;
				if (current_tag.getRisk_attached().getCategory().getId().equals("1"))
				{
					pie_res_id = R.drawable.pie_risk_animation;
					alarm_res_id = R.raw.alarm_risks;
					img_left = activity.getResources().getDrawable(R.drawable.warning);
				}	
				else if (current_tag.getRisk_attached().getCategory().getId().equals("2"))
				{
					pie_res_id = R.drawable.pie_risk_animation;
					alarm_res_id = R.raw.alarm_risks;
					img_left = activity.getResources().getDrawable(R.drawable.warning);
				}
				else if (current_tag.getRisk_attached().getCategory().getId().equals("3"))
				{
					pie_res_id = R.drawable.pie_risk_animation;
					alarm_res_id = R.raw.alarm_risks;
					img_left = activity.getResources().getDrawable(R.drawable.warning);
				}
				else if (current_tag.getRisk_attached().getCategory().getId().equals("4"))
				{
					pie_res_id = R.drawable.pie_risk_animation;
					alarm_res_id = R.raw.alarm_risks;
					img_left = activity.getResources().getDrawable(R.drawable.warning);
				}
				else if (current_tag.getRisk_attached().getCategory().getId().equals("5"))
				{
					pie_res_id = R.drawable.pie_risk_animation;
					alarm_res_id = R.raw.alarm_risks;
					img_left = activity.getResources().getDrawable(R.drawable.warning);
				}
				else if (current_tag.getRisk_attached().getCategory().getId().equals("6"))
				{
					pie_res_id = R.drawable.pie_risk_animation;
					alarm_res_id = R.raw.alarm_risks;
					img_left = activity.getResources().getDrawable(R.drawable.warning);
				}
				else if (current_tag.getRisk_attached().getCategory().getId().equals("ban"))
				{
					pie_res_id = R.drawable.pie_ban_animation;
					alarm_res_id = R.raw.alarm_bans;
					img_left = activity.getResources().getDrawable(R.drawable.ban);
				}
				else if (current_tag.getRisk_attached().getCategory().getId().equals("need"))
				{
					pie_res_id = R.drawable.pie_need_animation;
					alarm_res_id = R.raw.alarm_needs;
					img_left = activity.getResources().getDrawable(R.drawable.need);
				}				
				else if (current_tag.getRisk_attached().getCategory().getId().equals("emergency"))
				{
					pie_res_id = R.drawable.pie_emerg_animation;
					alarm_res_id = R.raw.alarm_emergencies;
					img_left = activity.getResources().getDrawable(R.drawable.emergency);
				}
				
				Drawable img;
				switch (current_tag.getRisk_attached().getCritical_level())
				{
					case NOT_CRITICAL:
						img = activity.getResources().getDrawable(R.drawable.critical_no);
						break;
					case LOW:
						img = activity.getResources().getDrawable(R.drawable.critical_low);
						break;
					case MEDIUM:
						img = activity.getResources().getDrawable(R.drawable.critical_medium);
						break;
					case HIGH:
						img = activity.getResources().getDrawable(R.drawable.critical_high);
						break;
					case VERY_HIGH:
						img = activity.getResources().getDrawable(R.drawable.critical_very_high);
						break;
					default:
						img = activity.getResources().getDrawable(R.drawable.critical_no);
						break;
				}
				
				b.setPadding(10, 6, 10, 6);
				b.setCompoundDrawablePadding(10);
				b.setCompoundDrawablesWithIntrinsicBounds(img_left, null, img, null);
				
				b.setVisibility(View.VISIBLE);
				
				// A new player per scan, released by its own completion listener once the alarm
				// has played.
				alert_mp_tags = MediaPlayer.create(activity, alarm_res_id);
				alert_mp_tags.setOnCompletionListener(new OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp) 
							{
								alert_mp_tags.release();
							}});
				alert_mp_tags.start(); 
				//----------------------
				
				Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
				// Devices without a vibrator skip the 500 ms pulse.
				if (v.hasVibrator())
					v.vibrate(500);
				
				//------------------
				ImageView pie_image = (ImageView) activity.findViewById(R.id.department_navigation_button_pie);
				pie_image.setBackgroundResource(pie_res_id);
				pie_image.setAlpha(0.8f);
				
				// The pie's background resource is a frame animation, and setVisible(true, true)
				// restarts it from its first frame on each scan.
				AnimationDrawable frameAnimation = (AnimationDrawable) pie_image.getBackground();
				frameAnimation.setVisible(true, true);
				
				activity.findViewById(R.id.department_navigation_pie_layout).setVisibility(View.VISIBLE);
			}
		});
		
		// Queued on the render surface because unloading SDK geometry must happen on that thread;
		// it clears AR content left from a previous tag.
		this.activity.getSurface().queueEvent(new Runnable() 
		{
			@Override
			public void run() 
			{
				for (int i = 0; i < displayed_ar_geometry.size(); i++)
				{
					metaioSDK.unloadGeometry(displayed_ar_geometry.get(i));
				}
				
				displayed_ar_geometry.removeAllElements();
			}
		});
		
		// Clears is_qr_scanning, so from the next frame onDrawFrame stops reading QR values.
		this.setTimeoutNavigation();
		
		// Stores the scanned tag's position as the operator's position; displayOverlayMap later
		// finds the current marker by comparing tag positions with it.
		double[] current_position = tag.getPosition();
		m.setCurrent_position_x(current_position[0]);
		m.setCurrent_position_y(current_position[1]);
		
		Vector<TAG> tags = m.getDepartment_tags();
		
		// Switches from QR tracking to orientation tracking so content follows the device's
		// rotation rather than a marker.
		String trackingConfigFile = AssetsManager.getAssetPath("main/orientation_tracking.xml");
		metaioSDK.setTrackingConfiguration(trackingConfigFile);
		// Near and far clipping planes of 50 and 1000000 keep billboards several thousand units
		// away from being clipped.
		metaioSDK.setRendererClippingPlaneLimits(50, 1000000);
		
		// The department's north angle, in degrees, is converted to radians for the rotations
		// below.
		final float rad_angle = (float) Math.toRadians(m.getNorth_angle());
		final double OFFS = 1000;

		// map_x and map_y are the map's half-width and half-length in map units, giving its
		// center.
		float map_x = m.getWidth() / 2.0f;
		float map_y = m.getLength() / 2.0f;
		
		// Offset of the operator from the map center.
		float map_offset_x = (float) (-map_x + current_position[0]);
		float map_offset_y = (float) (-map_y + current_position[1]);
		
		// Rotated by minus the north angle, then scaled so a full half-width maps to half of the
		// normalised 0..100 extent.
		float map_pos1_x = (float) ((float) Math.cos(-rad_angle) * map_offset_x + Math.sin(-rad_angle) * map_offset_y);
		float map_pos1_y = (float) ((float) -Math.sin(-rad_angle) * map_offset_x + Math.cos(-rad_angle) * map_offset_y);
		// Worked example: a 40 x 30 map with an 800 x 600 image gives norm 100 x 75 and scale
		// factor 5. For position (30, 15) and north 0, the offset (10, 0) becomes 10 * 50 / 20 =
		// 25, so the translation is (-25 * 5 * 125, 0, -3000) = (-15625, 0, -3000).
		map_pos1_x *= (white_map_scale_norm_x / 2) / map_x;
		map_pos1_y *= (white_map_scale_norm_y / 2) / map_y;
		
		// The 125 factor and z = -3000 match the scale applied to white_map and the depth of
		// grid_map in initMetaioGeometry, so both maps sit in the same plane.
		Vector3d map_center_offset = new Vector3d(-map_pos1_x * white_map_scale_factor * 125, map_pos1_y * white_map_scale_factor * 125, -3000);
		
		// Null when the map image could not be decoded; then only the grid and billboards are
		// positioned.
		if (white_map != null)
		{
			Rotation rot = new Rotation();
			rot.setFromEulerAngleDegrees(new Vector3d(0, 0, (float)-m.getNorth_angle()));
			
			white_map.setRotation(rot);
			white_map.setTranslation(map_center_offset);
		}
		
		// Relies on billboards_navigation holding one geometry per tag in tag order, since the tag
		// index i selects the billboard.
		for (int i = 0; i < tags.size(); i++)
		{
			TAG t = tags.get(i);
			//show every billboard except the one of the current tag
			billboards_navigation.get(i).setVisible(!t.getID().equals(tag.getID()));
			
			//--- updating positions
			if (billboards_navigation.get(i).isVisible())
			{
				double[] pos = t.getPosition();
				// Positions are relative to the operator and multiplied by OFFS = 1000; y is
				// negated to match the renderer's axes. A tag 3 units east of the operator gives
				// (3000, 0).
				float pos_x = (float) ((pos[0] - current_position[0]) * OFFS);
				float pos_y = (float) (-(pos[1] - current_position[1]) * OFFS);
				
				// Rotates by the north angle. With north 90, cos 0 and sin 1 turn (3000, 0) into
				// (0, -3000).
				float pos1_x = (float) ((float) Math.cos(rad_angle) * pos_x + Math.sin(rad_angle) * pos_y);
				float pos1_y = (float) ((float) -Math.sin(rad_angle) * pos_x + Math.cos(rad_angle) * pos_y);
				// Depth is derived from the horizontal distance: 3000 / 300 - 200 = -190, so
				// farther tags sit higher.
				float pos1_z = (float) Math.sqrt(pos1_x * pos1_x + pos1_y * pos1_y);
				pos1_z = pos1_z / 300 - 200;
				
				float angle_y = 0;
				// The yaw follows the tag's bearing from the operator through atan2 plus a fixed
				// offset, and the x rotation is fixed.
				float angle_z = 4.7121f + (float)Math.atan2(pos1_y, pos1_x);
				float angle_x = 1.5707f;
				
				Rotation default_rotation = new Rotation();
				default_rotation.setFromEulerAngleRadians(new Vector3d(angle_x, angle_y, angle_z));
				
				Vector3d v = new Vector3d();
				v.setX(pos1_x);
				v.setY(pos1_y);
				v.setZ(pos1_z);
				
				IGeometry new_tag = billboards_navigation.get(i);
				new_tag.setRotation(default_rotation);
				new_tag.setTranslation(v);
				//----------------------------------------------------
			}
		}
		
		// Shown only now, after every billboard has its position.
		map_radar.setVisible(true);
		
		// Also set on the later scans this method handles, though it only matters after
		// initTAGS(String) cleared it.
		this.init_done = true;
	}
	//----------------------------
	
	public void addVisualContent(VisualContent visualContent)
	{
		// Filled by the content request started in sendTAGContentsRequest before
		// displayVisualContents runs.
		content.add(visualContent);
	}
	
	/**
	 * Clears the contents of the previous tag, so displayVisualContentsInBalloon and
	 * displayVisualContentsInAR see only newly added ones.
	 */
	public void removeAllVisualContents()
	{
		content.clear();
	}
	
	/**
	 * Opens the 2D map overlay centered on the current tag. The marker whose tag position equals
	 * the stored operator position gets the current icon, becomes the rotation pivot and is moved
	 * to the screen center. Every other marker gets its category icon back, which also clears the
	 * current icon from an earlier scan.
	 */
	private void displayOverlayMap()
	{
		DepartmentMap m = this.model.getCurrentDepartment().getMap();
		Vector<TAG> tags = m.getDepartment_tags();
		
		for (int i = 0; i < tags.size(); i++)
		{
			double[] pos = tags.get(i).getPosition();
			// Exact double equality works because the stored position was copied from one of these
			// same tag positions in updateNavigation.
			if (m.getCurrent_position_x() == pos[0] && m.getCurrent_position_y() == pos[1])
			{
				RelativeLayout.LayoutParams current_tag_iv = (RelativeLayout.LayoutParams) this.map_tag_views.get(i).getLayoutParams();
				// Pivoting on the marker's corner makes the heading rotation in updateOverlayMap
				// turn the map around the operator's location.
				map_image_layout.setPivotX(current_tag_iv.leftMargin);
				map_image_layout.setPivotY(current_tag_iv.topMargin);
				
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.risk_tag_map_icon_current);
				
				// Worked example: on a 1080 x 1920 screen the center is (540, 960). A marker at
				// margins (200, 300) moves the map layout to margins (340, 660), so the marker's
				// corner lands on that center.
				Display display = activity.getWindowManager().getDefaultDisplay();
	            Point size = new Point();
	            display.getSize(size);
	            int center_w = size.x / 2;
	            int center_h = size.y / 2;
            	
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) map_image_layout.getLayoutParams();
				rl.leftMargin = center_w - current_tag_iv.leftMargin;
				rl.topMargin = center_h - current_tag_iv.topMargin;
				
				// Bottom and right margins are set to Integer.MIN_VALUE, leaving only the left and
				// top margins to place the layout.
				rl.bottomMargin = Integer.MIN_VALUE;
				rl.rightMargin = Integer.MIN_VALUE;

				map_image_layout.setLayoutParams(rl);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("1"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.warning);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("2"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.warning);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("3"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.warning);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("4"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.warning);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("5"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.warning);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("6"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.warning);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("ban"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.ban);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("need"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.need);
			}
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("emergency"))
			{
				this.map_tag_views.get(i).setBackgroundResource(R.drawable.emergency);
			}
		}
		
		// Setting the flag makes onDrawFrame rotate the map on each frame while it is open.
		this.activity.findViewById(R.id.department_navigation_overlay_map_layout).setVisibility(View.VISIBLE);
		this.overlay_map_displayed = true;
	}
	
	/**
	 * Turns the overlay map and compass needle to match the device heading, screen rotation and
	 * map north, on the UI thread once per frame.
	 */
	private void updateOverlayMap()
	{
		this.runOnActivityThread(new Runnable() 
		{
			@Override
			public void run() {

				try
				{
					float rotation_screen = 0.0f;

					// The display rotation is converted to degrees so the same formula holds in
					// any orientation.
					int rot = activity.getWindowManager().getDefaultDisplay().getRotation();
					if (rot == Surface.ROTATION_90)
						rotation_screen = 90.0f;
					else if (rot == Surface.ROTATION_180)
						rotation_screen = 180.0f;
					else if (rot == Surface.ROTATION_270)
						rotation_screen = 270.0f;

					// Worked example: portrait (0), north 30 and heading 100 give the map a
					// rotation of 0 + 30 - 100 = -70 and the compass -100.
					float h = activity.getSensors().getHeading();
					float north_angle = (float) model.getCurrentDepartment().getMap().getNorth_angle();
					map_image_layout.setRotation(-rotation_screen + north_angle - h); //rotation applied to the map
					compass_image_view.setRotation(-rotation_screen - h);
				} 
				catch (Exception e) {} //sensors not ready yet
			}
		});
	}
	
	/**
	 * Registers this controller as the receiver of the tag's contents, then shows the loading
	 * layout and sends the requests from the UI thread. The answer arrives later through
	 * addVisualContent and displayVisualContents.
	 */
	private void sendTAGContentsRequest(TAG tag) //Async request
	{
		// Registration comes first so the response can find its receiver and tag when the request
		// is sent.
		this.model.setTAGContentRequest(this, tag);
		this.runOnActivityThread(new Runnable() 
		{
			@Override
			public void run() {
				// Hidden again at the start of displayVisualContents.
				activity.showLoadingLayout(true);
				model.getDataAccessController().sendTAGContentDescriptionRequests();
			}
		});
	}
	
	/**
	 * Shows the tag's media in AR. Navigation widgets are hidden on the UI thread. On the render
	 * thread, old AR geometry is unloaded, billboards and radar are hidden, and a geometry is
	 * built for each media content flagged for AR. These are laid out in a row facing the tracked
	 * image.
	 */
	private void displayVisualContentsInAR()
	{
		this.is_ar_visualization = true;

		// Unchecking the list toggle keeps its state in step with the list hidden just below.
		this.runOnActivityThread(new Runnable() {
			
			@Override
			public void run() {
				
				((ToggleButton) activity.findViewById(R.id.department_navigation_button_display_risks_listview)).setChecked(false);
				
				activity.findViewById(R.id.department_navigation_qr_code_scan_layout).setVisibility(View.GONE);
				activity.findViewById(R.id.department_navigation_listview_risks_layout).setVisibility(View.GONE);
				activity.findViewById(R.id.department_navigation_visual_content_container_layout).setVisibility(View.GONE); //to ensure
			}
		});
		
		// Geometry creation and layout run on the render surface, where SDK calls are made.
		this.activity.getSurface().queueEvent(new Runnable() {
			
			@Override
			public void run() 
			{
				int i;
				for (i = 0; i < displayed_ar_geometry.size(); i++)
				{
					metaioSDK.unloadGeometry(displayed_ar_geometry.get(i));
				}
				
				displayed_ar_geometry.clear();
				
				// Billboards are hidden, not unloaded, so a later scan can show them again without
				// rebuilding them.
				for (i = 0; i < billboards_navigation.size(); i++)
				{
					billboards_navigation.get(i).setVisible(false);
				}
				
				if (map_radar != null)
					map_radar.setVisible(false);
				
				// Index size - 5 is the last entry before the four text contents; with four or
				// fewer contents the loop does not run and no AR geometry is built.
				for (i = content.size() - 5; i >= 0; i--) //skip the last 4 contents, they are displayed separately
				{
					if (content.get(i).mustDisplayInAR())
					{
						IGeometry geom = content.get(i).createGeometry(activity);
						if (geom != null)
							displayed_ar_geometry.add(geom);
					}
				}
				
				float base_translation_x = 700;
				float base_rotation_x = 10;
				
				// This loop lays the AR contents out in a row fanned around the target. With 3
				// contents, mid 1.5 gives diff -1.5, -0.5 and 1.5 (the positive one is bumped),
				// truncated to -1, 0 and 1, so x = -700, 0 and 700. With 2 contents x = -350 and
				// 350, with 4 -700, -350, 350 and 700.
				int num_ar_contents = displayed_ar_geometry.size();
				float mid_size = displayed_ar_geometry.size() / 2.0f;
				for (i = 0; i < displayed_ar_geometry.size(); i++)
				{
					IGeometry geom = displayed_ar_geometry.get(i);
					float diff = i - mid_size;
					
					float translation_x;
					float rotation_x;
					
					// For an even count, the entries with non-negative diff shift one slot right,
					// which leaves no geometry at x = 0.
					if (num_ar_contents % 2 == 0)
					{
						if (diff >= 0)
							translation_x = (diff + 1) * (base_translation_x / 2);
						else
							translation_x = diff * (base_translation_x / 2);
					}
					else
					{
						if (diff > 0)
							diff++;
						translation_x = (int) diff * base_translation_x;
					}
					
					Vector3d translation = new Vector3d(translation_x, 0, 0);
					geom.setTranslation(translation);
					
					// The yaw grows with distance from the center: x = 700 gives 700 / 700 * 10 =
					// 10, applied as -10 degrees about y, so side items turn towards the middle.
					rotation_x = translation_x / base_translation_x * base_rotation_x;
					
					Rotation rotation = new Rotation();
					rotation.setFromEulerAngleDegrees(new Vector3d(0.0f, -rotation_x, 0.0f));
					geom.setRotation(rotation);
					
					// Coordinate system 1 ties every geometry to the target of the image tracking
					// configuration loaded in enterARMode.
					geom.setCoordinateSystemID(1);
				}
			}
		});
	}
	
	/**
	 * Fills the content panel for current_displayed_tag: title, category icon, four text sections
	 * and rows of media. Each media item other than audio gets a toggle that marks it for AR.
	 * Nothing is shown unless at least four contents were received, and current_displayed_tag must
	 * be set.
	 */
	private void displayVisualContentsInBalloon()
	{
		//------ initialize main view 		
		TextView v = (TextView) this.activity.findViewById(R.id.risk_content_title);
		v.setText(current_displayed_tag.getRisk_attached().getName());
		
		String risk_cat_id = current_displayed_tag.getRisk_attached().getCategory().getId();
		ImageView iv_icon = (ImageView) this.activity.findViewById(R.id.risk_content_image);
		if (risk_cat_id.equals("1"))
			iv_icon.setBackgroundResource(R.drawable.warning);
		else if (risk_cat_id.equals("2"))
			iv_icon.setBackgroundResource(R.drawable.warning);
		else if (risk_cat_id.equals("3"))
			iv_icon.setBackgroundResource(R.drawable.warning);
		else if (risk_cat_id.equals("4"))
			iv_icon.setBackgroundResource(R.drawable.warning);
		else if (risk_cat_id.equals("5"))
			iv_icon.setBackgroundResource(R.drawable.warning);
		else if (risk_cat_id.equals("6"))
			iv_icon.setBackgroundResource(R.drawable.warning);
		else if (risk_cat_id.equals("ban"))
			iv_icon.setBackgroundResource(R.drawable.ban);
		else if (risk_cat_id.equals("need"))
			iv_icon.setBackgroundResource(R.drawable.need);
		else if (risk_cat_id.equals("emergency"))
			iv_icon.setBackgroundResource(R.drawable.emergency);
			
		// Always opens on the first page of the flipper with its back button hidden, whatever page
		// was left open before.
		this.activity.findViewById(R.id.department_navigation_button_back_details).setVisibility(View.GONE);
		ViewFlipper vf = (ViewFlipper) this.activity.findViewById(R.id.department_navigation_visual_content_flipper_layout);
		vf.setDisplayedChild(0);
		
		this.is_ar_visualization = false;
		// The sort puts the four text contents at the end, which both this method and
		// displayVisualContentsInAR rely on when they skip or read the last four entries.
		Collections.sort(this.content, new VisualContentComparator());
		
		// Fewer than four contents leave the panel hidden.
		if (this.content.size() >= 4)
		{
			// Assumes each of the last four contents creates a TextView; only their text is copied
			// into the panel's fixed fields.
			TextView t_desc_main = (TextView) this.content.get(this.content.size()-1).createView(this.activity); //the last 4 contents are main desc, procedure, details desc, notes
			TextView t_desc = (TextView) this.content.get(this.content.size()-2).createView(this.activity);
			TextView t_desc2 = (TextView) this.content.get(this.content.size()-3).createView(this.activity);
			TextView t_notes = (TextView) this.content.get(this.content.size()-4).createView(this.activity);
			
			((TextView) this.activity.findViewById(R.id.risk_content_description)).setText(t_desc_main.getText());
			((TextView) this.activity.findViewById(R.id.risk_content_procedure)).setText(t_desc.getText());
			((TextView) this.activity.findViewById(R.id.risk_content_detail_description)).setText(t_desc2.getText());
			((TextView) this.activity.findViewById(R.id.risk_content_detail_notes)).setText(t_notes.getText());
			
			LinearLayout l_imgs = (LinearLayout) this.activity.findViewById(R.id.department_navigation_visual_content_inner_layer_2);
			LinearLayout l_video = (LinearLayout) this.activity.findViewById(R.id.department_navigation_visual_content_inner_layer_3);
			LinearLayout l_audio = (LinearLayout) this.activity.findViewById(R.id.department_navigation_visual_content_inner_layer_4);
			LinearLayout l_3d = (LinearLayout) this.activity.findViewById(R.id.department_navigation_visual_content_inner_layer_5);
			
			// Media rows are emptied first so contents from a previously opened tag do not pile
			// up.
			l_imgs.removeAllViews();
			l_video.removeAllViews();
			l_audio.removeAllViews();
			l_3d.removeAllViews();
			
			boolean audio_contents = false;
			boolean img_contents = false;
			boolean video_contents = false;
			boolean threeD_contents = false;

			//-----------------
			boolean show_separated = !(this.content.size() - 4 <= 4);

			// show_separated is true only with more than four media items, e.g. 10 contents give 6
			// media split into typed rows; with 7 contents, 3 media all go into the image row and
			// its title stays hidden.
			for (int i = this.content.size()-5; i >= 0; i--)//remaining contents, excluding the last 4
			{
				VisualContent c = this.content.get(i);

				View t = c.createView(this.activity);

				if (t != null)
				{
					//wrapping t
					LinearLayout rl = new LinearLayout(this.activity);
					rl.setOrientation(LinearLayout.VERTICAL);
					rl.setPadding(5, 5, 5, 5);
					rl.addView(t);
					//---------------------------------

					if (!(c instanceof AudioContent))
					{
						// The toggle starts from the content's current AR flag, and
						// CheckBoxARDisplayContent updates it so displayVisualContentsInAR picks
						// it up later.
						String ar_text = this.activity.getResources().getString(R.string.ar_checkbox_text);

						ToggleButton cbox = new ToggleButton(this.activity);
						cbox.setText(ar_text);
						cbox.setTextOn(ar_text);
						cbox.setTextOff(ar_text);
						cbox.setChecked(this.content.get(i).mustDisplayInAR());
						cbox.setOnCheckedChangeListener(new CheckBoxARDisplayContent(c));
						rl.addView(cbox);
					}

					// Media of a type not matched below are still created but never added to a row
					// when separated.
					if (show_separated)
					{
						if (c instanceof AudioContent)
						{
							audio_contents = true;
							l_audio.addView(rl);
						}
						else if (c instanceof ImageContent)
						{
							img_contents = true;
							l_imgs.addView(rl);
						}
						else if (c instanceof VideoContent)
						{
							video_contents = true;
							l_video.addView(rl);
						}
						else if (c instanceof ThreeDContent)
						{
							threeD_contents = true;
							l_3d.addView(rl);
						}
					}
					else
					{
						// In the combined layout every media item, audio included, is counted as
						// image content.
						img_contents = true;
						l_imgs.addView(rl);
					}
				}
			}
			//---------------------------
			View tit_audio = this.activity.findViewById(R.id.risk_content_detail_additional_title_audio);
			View tit_img = this.activity.findViewById(R.id.risk_content_detail_additional_title_img);
			View tit_video = this.activity.findViewById(R.id.risk_content_detail_additional_title_video);
			View tit_3d = this.activity.findViewById(R.id.risk_content_detail_additional_title_3d);

			View hsv_audio = this.activity.findViewById(R.id.department_navigation_visual_content_layout_audio);
			View hsv_img = this.activity.findViewById(R.id.department_navigation_visual_content_layout_img);
			View hsv_video = this.activity.findViewById(R.id.department_navigation_visual_content_layout_video);
			View hsv_3d = this.activity.findViewById(R.id.department_navigation_visual_content_layout_3d);

			if (audio_contents)
			{
				tit_audio.setVisibility(View.VISIBLE);
				hsv_audio.setVisibility(View.VISIBLE);
			}
			else
			{
				tit_audio.setVisibility(View.GONE);
				hsv_audio.setVisibility(View.GONE);
			}
			if (img_contents)
			{
				// The image row's title appears only in the separated layout, where it tells
				// images apart from the other rows.
				if (show_separated)
					tit_img.setVisibility(View.VISIBLE);
				else
					tit_img.setVisibility(View.GONE);

				hsv_img.setVisibility(View.VISIBLE);
			}
			else
			{
				tit_img.setVisibility(View.GONE);
				hsv_img.setVisibility(View.GONE);
			}
			if (video_contents)
			{
				tit_video.setVisibility(View.VISIBLE);
				hsv_video.setVisibility(View.VISIBLE);
			}
			else
			{
				tit_video.setVisibility(View.GONE);
				hsv_video.setVisibility(View.GONE);
			}
			if (threeD_contents)
			{
				tit_3d.setVisibility(View.VISIBLE);
				hsv_3d.setVisibility(View.VISIBLE);
			}
			else
			{
				tit_3d.setVisibility(View.GONE);
				hsv_3d.setVisibility(View.GONE);
			}

			// AR is offered only if some non-audio media exists; audio alone cannot be placed in
			// AR.
			if (!img_contents && !video_contents && !threeD_contents)
				this.activity.findViewById(R.id.department_navigation_button_start_ar_visualization).setVisibility(View.GONE);
			else
				this.activity.findViewById(R.id.department_navigation_button_start_ar_visualization).setVisibility(View.VISIBLE);

			this.activity.findViewById(R.id.department_navigation_visual_content_container_layout).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds an image tracking configuration from the tag's icon file and tag id and, if one is
	 * produced, cancels the navigation timeout and shows the contents in AR. An empty file path
	 * leaves the current mode unchanged.
	 */
	private void enterARMode()
	{
		if (this.current_displayed_tag != null)
		{
			// The icon's directory and file name are passed separately to the tracker creator.
			File tracking_img = new File(this.current_displayed_tag.getIconURL());
			
			String tracking_file = MetaioImageTrackerCreator.createImageTrackingXMLFile(tracking_img.getParent(), tracking_img.getName(), this.current_displayed_tag.getID()) ;			
			if (!tracking_file.equals(""))
			{
				try
				{
					// Cancelled so the timeout cannot switch tracking back to QR while AR content
					// is displayed.
					this.navigation_timeout.removeCallbacks(this.timeout_runnable_callback);
					this.metaioSDK.setTrackingConfiguration(tracking_file);
					this.displayVisualContentsInAR();
				}
				catch (Exception e)
				{
					activity.logOperation("ERROR: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Shows or hides every tag at once across billboards, map markers and the risk list, then
	 * syncs the nine category toggles. Disabling empties the list adapter, and enabling refills it
	 * with all department tags.
	 */
	public void enableAllRiskCategories(boolean enable)
	{
		//first billboards
		for (int i = 0; i < this.billboards_navigation.size(); i++)
		{
			// Making every billboard visible also includes the current tag's billboard, which
			// updateNavigation normally hides.
			this.billboards_navigation.get(i).setVisible(enable);
		}
		//------------------------
		for (int i = 0; i < this.map_tag_views.size(); i++)
		{
			if (enable)
				this.map_tag_views.get(i).setVisibility(View.VISIBLE);
			else
				this.map_tag_views.get(i).setVisibility(View.GONE);
		}
		//-------------------
		if (rra != null)
		{
			// rra is null before the first initTAGS, in which case only geometry and markers
			// change.
			if (enable)
			{
				rra.addAll(this.model.getCurrentDepartment().getMap().getDepartment_tags());
			}
			else
			{
				rra.clear();
			}
		}	
		//---------------------------------
		((ToggleButton) this.activity.findViewById(R.id.img_button_risk_category1)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_risk_category2)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_risk_category3)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_risk_category4)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_risk_category5)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_risk_category6)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_ban_categories)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_need_categories)).setChecked(enable);
		((ToggleButton) this.activity.findViewById(R.id.img_button_emergency_categories)).setChecked(enable);
	}
	
	/**
	 * Shows or hides all tags of one category. Billboards and map markers are addressed by the
	 * tag's index, and the tag is added to or removed from the list adapter.
	 */
	public void enableRiskCategory(boolean enable, String risk_category_id)
	{
		Vector<TAG> tags = model.getCurrentDepartment().getMap().getDepartment_tags();
		for (int i = 0; i < tags.size(); i++)
		{
			TAG tag = tags.get(i);
			// Ids are compared exactly, so "1" and "ban" etc. must match the category ids stored
			// on the risks.
			if (tag.getRisk_attached().getCategory().getId().equals(risk_category_id))
			{
				// Uses the same index for the billboard, the marker and the tag, relying on all
				// three vectors sharing tag order.
				this.billboards_navigation.get(i).setVisible(enable);
								
				if (enable)
					this.map_tag_views.get(i).setVisibility(View.VISIBLE);
				else
					this.map_tag_views.get(i).setVisibility(View.GONE);
				
				if (rra != null)
				{
					if (enable)
					{
						rra.add(tag);
					}
					else
					{
						rra.remove(tag);
					}
				}
			}
		}
	}
	
	/**
	 * Handles a touched SDK geometry: the radar opens the overlay map, and any other geometry is
	 * looked up as a tag by its name, which initMetaioGeometry set to the tag id.
	 */
	public void handleGeometryTouch(IGeometry geometry)
	{
		// Radar picking is enabled in reInitRadar, which is how the radar can arrive here.
		if (geometry.getType().equals(EGEOMETRY_TYPE.EGEOMETRY_TYPE_RADAR)) //the touched object is the radar itself
			this.displayOverlayMap();
		else
		{
			// current_displayed_tag is overwritten even when the lookup fails and returns null.
			TAG t = this.model.getCurrentDepartment().getMap().getTAG(geometry.getName());
			this.current_displayed_tag = t;
			if (t != null)
			{
				is_ar_visualization = false;
				sendTAGContentsRequest(t);
			}
		}
	}
	
	/**
	 * Called every rendered frame. Nothing happens before initialisation ends or while data is
	 * loading. With the overlay map open in navigation mode it rotates the map, and in scanning
	 * mode it reads the first tracked QR payload and hands its tag id to updateNavigation.
	 */
	public void onDrawFrame() 
	{
		if (!this.init_done || this.model.isDataRetrieving())
			return;

		// The overlay branch comes first, so while the map is open in navigation mode no QR
		// reading happens.
		if (!this.is_ar_visualization && !this.is_qr_scanning && this.overlay_map_displayed)
			updateOverlayMap();
		else if (this.is_qr_scanning)
		{
			// Only the first tracked pose is read, so with several codes in view just one is used.
			TrackingValuesVector poses = metaioSDK.getTrackingValues();
			if (poses.size() != 0)
			{
				// In QR mode the tracked pose's additional values carry the decoded text, with
				// "empty" for no readable code.
				String qr_code_value = poses.get(0).getAdditionalValues();
				if (qr_code_value.equals("empty"))
					return;

				// The QR payload must contain "::". The part after it is either the tag id or
				// "map_id;;tag_id", so "p::m7;;t3" yields "t3" and "p::m7;;" yields "", which no
				// tag has. The value "empty" and payloads without "::" are ignored for this frame.
				String[] ss = qr_code_value.split("::"); //prefix::[map_id;;]tag_id
				if (ss.length < 2)
					return;

				String tag_id;
				if (ss[1].contains(";;"))
				{
					// The -1 limit keeps a trailing empty part, so index 1 exists even when
					// nothing follows the separator.
					String[] tag_pairs = ss[1].split(";;", -1);
					tag_id = tag_pairs[1]; //mapid;;id
				}
				else
					tag_id = ss[1];

				updateNavigation(tag_id);
			}
		}
	}
	
	/**
	 * Callback after the requested tag contents have been added. The loading layout is removed
	 * first, and the mode flag chooses between AR and the content panel.
	 */
	public void displayVisualContents()
	{
		this.activity.showLoadingLayout(false);
		if (this.is_ar_visualization)
			enterARMode();
		else
			displayVisualContentsInBalloon();		
	}
	
	/**
	 * Resets the controller for the current department. It returns to scanning and unloads all old
	 * geometry on the render thread. It rebuilds the overlay map with one marker per tag, fills
	 * the risk and training lists, raises critical alerts and, unless waitForMetaioSDK is set,
	 * queues the SDK geometry build.
	 */
	private void initTAGS()
	{
		this.show_grid = false;
		this.show_map = false;
		this.is_qr_scanning = true;
		this.is_ar_visualization = false;
		this.content = new Vector<VisualContent>();
		// Called after the flags are set so its hidden widgets and QR tracking match them.
		resetTimeoutNavigation(); //in accordance with the state above
		
		// The old vectors are replaced inside this render task, before initMetaioGeometry's task
		// adds billboards to the new billboard vector.
		this.activity.getSurface().queueEvent(new Runnable() 
		{
			@Override
			public void run() 
			{	
				int i;
				if (displayed_ar_geometry != null)
					for (i = 0; i < displayed_ar_geometry.size(); i++)
					{
						metaioSDK.unloadGeometry(displayed_ar_geometry.get(i));
					}
				if (billboards_navigation != null)
					for (i = 0; i < billboards_navigation.size(); i++)
					{
						metaioSDK.unloadGeometry(billboards_navigation.get(i));
					}
				if (grid_map != null)
					metaioSDK.unloadGeometry(grid_map);
				if (white_map != null)
					metaioSDK.unloadGeometry(white_map);
				
				displayed_ar_geometry = new Vector<IGeometry>();
				billboards_navigation = new Vector<IGeometry>();
			}
		});
		
		this.overlay_map_displayed = false;
		// A fresh marker vector, filled below in tag order.
		this.map_tag_views = new Vector<ImageView>();
		
		// A fresh player is created on every init because the completion listener releases it, so
		// the critical alarm plays at most once per department load. With no critical tag it is
		// released unplayed in displayCriticalAlerts.
		this.alert_mp = MediaPlayer.create(this.activity, R.raw.alarm_critical);
		this.alert_mp.setOnCompletionListener(new OnCompletionListener() 
				{
					@Override
					public void onCompletion(MediaPlayer mp) 
					{
						alert_mp.release();
					}
				});
		
		// Registered here and unregistered in release.
		this.compass_manager.registerSensors();

		DepartmentMap m = this.model.getCurrentDepartment().getMap();
		Vector<TAG> tags = m.getDepartment_tags();
		
		// inJustDecodeBounds reads only the image size into outWidth and outHeight without loading
		// pixels; the full decode follows when the image view is filled.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(m.getMap_image(), options); //load only bounds
        int map_w = options.outWidth;
        int map_h = options.outHeight;
		//---------------------------------
		
		this.activity.findViewById(R.id.department_navigation_pie_layout).setVisibility(View.GONE);
		this.activity.findViewById(R.id.department_navigation_listview_risks_layout).setVisibility(View.GONE);
		
		//-----------------------------------
		RelativeLayout.LayoutParams image_view_params = new RelativeLayout.LayoutParams(map_w + 16, map_h + 16);
		// The layout is 16 px larger than the image, leaving 8 px on each side around the centered
		// map.
		this.map_image_layout = new RelativeLayout(this.activity);
		this.map_image_layout.setLayoutParams(image_view_params);
		
		this.map_image_view = new ImageView(this.activity);
		
		RelativeLayout.LayoutParams image_view_params2 = new RelativeLayout.LayoutParams(map_w, map_h);
		image_view_params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.map_image_view.setLayoutParams(image_view_params2);
		
		// CENTER scale type shows the bitmap at its own pixel size, which the marker margins below
		// assume.
		this.map_image_view.setScaleType(ImageView.ScaleType.CENTER);
		this.map_image_view.setImageBitmap(BitmapFactory.decodeFile(m.getMap_image()));
		this.map_image_layout.addView(this.map_image_view);
		
		this.compass_image_view = (ImageView) this.activity.findViewById(R.id.department_navigation_overlay_north);
		
		ListView v = (ListView) this.activity.findViewById(R.id.department_navigation_listview_risks);
		
		// The adapter starts with every department tag; displayCriticalAlerts may narrow it right
		// after.
		this.rra = new RiskRowAdapter(this.activity, R.layout.risk_list_row, tags);
		v.setAdapter(this.rra);
		
		// Only VERY_HIGH tags count as critical.
		Vector<TAG> critical_alerts = new Vector<TAG>();
		
		for (int i = 0; i < tags.size(); i++)
		{
			if (tags.get(i).getRisk_attached().getCritical_level() == CONTENT_CRITICAL_LEVEL.VERY_HIGH)
				critical_alerts.add(tags.get(i));
			
			//----- Display Tags on the overlay map
			double[] pos = tags.get(i).getPosition();
			
			ImageView tag_view = new ImageView(this.activity.getApplicationContext());
			
			if (tags.get(i).getRisk_attached().getCategory().getId().equals("1"))				
				tag_view.setBackgroundResource(R.drawable.warning);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("2"))
				tag_view.setBackgroundResource(R.drawable.warning);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("3"))
				tag_view.setBackgroundResource(R.drawable.warning);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("4"))
				tag_view.setBackgroundResource(R.drawable.warning);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("5"))
				tag_view.setBackgroundResource(R.drawable.warning);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("6"))
				tag_view.setBackgroundResource(R.drawable.warning);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("ban"))
				tag_view.setBackgroundResource(R.drawable.ban);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("need"))
				tag_view.setBackgroundResource(R.drawable.need);
			else if (tags.get(i).getRisk_attached().getCategory().getId().equals("emergency"))
				tag_view.setBackgroundResource(R.drawable.emergency);
			
			// Each marker is 32 x 32 and placed by its position's fraction of the map size.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(32, 32);
			
			// Worked example: map image width 800 and map width 40; a tag at x = 10 sits 800 * 10
			// / 40 = 200 px from the left.
			params.leftMargin = (int) (map_w * (pos[0] / m.getWidth()));
			params.topMargin = (int) (map_h * (pos[1] / m.getLength()));
			
			tag_view.setLayoutParams(params);
			tag_view.setOnClickListener(new OverlayMapTagDisplayContent(this, i));
			
			this.map_image_layout.addView(tag_view);
			this.map_tag_views.add(tag_view);
		}

		// Runs after the loop so the list of critical tags is complete.
		this.displayCriticalAlerts(critical_alerts);
		
		RelativeLayout map_image_outer_layout = (RelativeLayout) this.activity.findViewById(R.id.department_navigation_overlay_image_layout);
		// Old content of the outer layout is removed so the previous department's map does not
		// remain beneath the new one.
		map_image_outer_layout.removeAllViews();
		map_image_outer_layout.addView(this.map_image_layout);
		
		// The listener receives the new map layout, so it must be created after the layout is
		// built; the training list follows, then the geometry build unless waitForMetaioSDK is
		// set.
		this.navigable_layout_listener = new NavigableLayoutListener(activity, this.map_image_layout);
		//-------------------------- training adapter
		this.initTrainingAdapter();
		//------------------
		if (!this.waitForMetaioSDK)
			this.initMetaioGeometry();
	}
	
	/**
	 * Public entry point: clears init_done so frames do nothing until geometry is ready, and
	 * records the scanned department tag for the first positioning.
	 */
	public void initTAGS(String department_tag_scanned)
	{
		// Cleared here rather than in initTAGS(), so only this entry point blocks frames.
		this.init_done = false;
		this.scanned_department_tag = department_tag_scanned;
		this.initTAGS();
	}
	
	/**
	 * With critical tags present, the risk list shows only them, is opened with its toggle
	 * checked, and the critical alarm plays with a 500 ms vibration. With none, the alarm player
	 * is released unplayed.
	 */
	private void displayCriticalAlerts(Vector<TAG> critical_alerts)
	{
		// The player must be released on this path because its completion listener never runs when
		// it is not started.
		if (critical_alerts == null || critical_alerts.size() == 0)
		{
			this.alert_mp.release();
			return;
		}

		// Signals the list toggle to restore the full tag list on its next press.
		this.close_critical_alerts = true;	
		rra.clear();
		rra.addAll(critical_alerts);
		
		this.displayRisksListView(true);
		((ToggleButton) this.activity.findViewById(R.id.department_navigation_button_display_risks_listview)).setChecked(true);
		
		// Plays once; the completion listener set in initTAGS releases the player.
		this.alert_mp.start();
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator())
			v.vibrate(500);  
	}
	
	/**
	 * Builds the SDK scene on the render surface: a color-inverted floor map texture padded to a
	 * square, a fixed grid, and one billboard per tag added to the radar. It finishes by
	 * positioning everything from the scanned tag, or by marking init done when there is none.
	 * Does nothing when the activity has no surface yet.
	 */
	private void initMetaioGeometry()
	{	
		if (this.activity.getSurface() != null)
			this.activity.getSurface().queueEvent(new Runnable() 
			{
				@Override
				public void run() 
				{	
					// A single cache file for the map texture, overwritten on each build.
					String texturepath = activity.getCacheDir() + "/" + "grid_map_tmp" + ".png";
					
					String map_image_fp = model.getCurrentDepartment().getMap().getMap_image();
					final Bitmap grid_map_bmp = BitmapFactory.decodeFile(map_image_fp);
					
					if (grid_map_bmp != null)
					{
						int pixel_grid_width = grid_map_bmp.getWidth();
						int pixel_grid_height = grid_map_bmp.getHeight();
						
						// A mutable copy is required because setPixels cannot write into the
						// decoded bitmap; ARGB_4444 keeps 4 bits per channel.
						Bitmap resizedBitmap = grid_map_bmp.copy(Bitmap.Config.ARGB_4444, true);
						
						//----------------------------------------- invert the colors, keep alpha
						int alpha;
						int color;
						int length = resizedBitmap.getWidth() * resizedBitmap.getHeight();
						final int[] array = new int[length];
						resizedBitmap.getPixels(array, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight()); 
						// Each pixel keeps its alpha and replaces its RGB with 0xffffff - RGB,
						// e.g. 0xFF102030 becomes 0xFFEFDFCF.
						for (int i = 0 ; i < length; i++) 
						{ 
							alpha = array[i] & 0xff000000; 
							color = array[i] & 0x00ffffff; 
							array[i] = (0x00ffffff - color) + alpha; 
						}
						resizedBitmap.setPixels(array, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
						//------------------------------------------
						
						try 
						{
							// The longer side sets the square's size, and is_width records whether
							// it is the width.
							int max_size = resizedBitmap.getWidth();
							boolean is_width = true;
							if (max_size < resizedBitmap.getHeight())
							{
								is_width = false;
								max_size = resizedBitmap.getHeight();
							}
							
							// Centers the map in the square; an 800 x 600 map gives max_size 800,
							// left 0 and top 100.
							int left = (max_size - resizedBitmap.getWidth()) / 2;
							int top = (max_size - resizedBitmap.getHeight()) / 2;
							
							Bitmap white_map_bmp = Bitmap.createBitmap(max_size, max_size, Bitmap.Config.ARGB_4444);
							Canvas canvas = new Canvas(white_map_bmp);
							canvas.drawColor(Color.TRANSPARENT);
							canvas.drawBitmap(resizedBitmap, left, top, new Paint());

							// The longer side spans 100; for 800 x 600 the height gets 100 / 800 *
							// 600 = 75, which updateNavigation uses to scale the operator offset.
							white_map_scale_norm_x = 100;
							white_map_scale_norm_y = 100;
							if (is_width)
								white_map_scale_norm_y = 100 / (float) max_size * resizedBitmap.getHeight(); 
							else
								white_map_scale_norm_x = 100 / (float) max_size * resizedBitmap.getWidth(); 
							
							// The texture is written to disk because the SDK builds image geometry
							// from a file path.
							FileOutputStream out = new FileOutputStream(texturepath);
							white_map_bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
							out.close();
							resizedBitmap.recycle();
							white_map_bmp.recycle();

							// The SDK sizes the geometry from the padded square texture, so the
							// map's aspect ratio survives the padding.
							white_map = metaioSDK.createGeometryFromImage(texturepath);

							float scale;
							if (is_width)
							{
								// Map units per pixel times 100, e.g. a 40-unit width over 800 px
								// gives 100 * 40 / 800 = 5, and the geometry is scaled by 5 * 125
								// = 625.
								scale = 100 * model.getCurrentDepartment().getMap().getWidth() / pixel_grid_width;
							}
							else
							{
								scale = 100 * model.getCurrentDepartment().getMap().getLength() / pixel_grid_height;
							}

							white_map_scale_factor = scale;
							white_map.setScale(scale * 125);
							white_map.setTransparency(0.3f);
							white_map.setVisible(false);
						}
						catch (Exception e) 
						{
							MetaioDebug.log("Failed to save texture file");
							e.printStackTrace();
						}
					}
					
					//----------------
					grid_map = metaioSDK.createGeometryFromImage(AssetsManager.getAssetPath("main/grid1.png"));
					// The grid sits at the same depth as the floor map and starts hidden, like the
					// map, until the operator turns one of them on.
					grid_map.setScale(300);
					grid_map.setTranslation(new Vector3d(0, 0, -3000));
					grid_map.setTransparency(0.3f);
					grid_map.setVisible(false);
					//-----------------
					
					//-----------------
					Vector<TAG> tags = model.getCurrentDepartment().getMap().getDepartment_tags();
					
					// A billboard is added only when its geometry was created; each is named by
					// its tag id and registered with the radar. When the scanned department tag is
					// not empty, updateNavigation is called from this render task with it once all
					// billboards exist.
					for (int i = 0; i < tags.size(); i++)
					{
						TAG t = tags.get(i);
						String billboard_texture = createBillboardTexture(t);
						
						IGeometry new_tag = metaioSDK.createGeometryFromImage(billboard_texture);
						if (new_tag != null)
						{
							// The start translation and hidden state hold until updateNavigation
							// places and shows each billboard.
							new_tag.setTranslation(new Vector3d(0,0,400));
							new_tag.setName(t.getID());
							new_tag.setScale(3);
							new_tag.setVisible(false);
							
							billboards_navigation.add(new_tag);
							// Adding the billboard to the radar makes it appear as a radar item,
							// using the default item texture set in reInitRadar.
							map_radar.add(new_tag);
						}
					}
					
					//---------------------
					if (!scanned_department_tag.isEmpty())
						updateNavigation(scanned_department_tag);
					else
						init_done = true;
				}			
			});
	}
	
	/**
	 * Leaves the screen's state: queues AR geometry unloading on the render thread, stops sensors
	 * and the timeout, returns the flags to the scanning state and drops the tag references and
	 * loaded contents. Billboards and maps are not unloaded here; the next initTAGS does that.
	 */
	public void release()
	{		
		this.activity.getSurface().queueEvent(new Runnable() 
				{
					@Override
					public void run() 
					{	
						// The loop unloads the geometries but leaves them in the vector.
						if (displayed_ar_geometry != null)
						{
							for (int i = 0; i < displayed_ar_geometry.size(); i++)
							{
								metaioSDK.unloadGeometry(displayed_ar_geometry.get(i));
							}
							
							return;
						}
					}
				});
		
		// Unregistered here, matching registerSensors in initTAGS.
		this.compass_manager.unregisterSensors();
		this.navigation_timeout.removeCallbacks(timeout_runnable_callback);
		
		// Flags go back to the scanning state that initTAGS also sets.
		this.is_qr_scanning = true;
		this.overlay_map_displayed = false;
		this.is_ar_visualization = false;
		this.current_displayed_tag = null;
		this.current_tag = null;
		
		// Requires the radar to have been created by the task queued in reInitRadar.
		this.map_radar.setVisible(false);
		
		this.removeAllVisualContents();
	}
	
	/**
	 * Creates the radar on the render surface with its background and default item textures,
	 * anchored to the bottom-right corner. It starts hidden and is shown only after
	 * updateNavigation has placed the billboards.
	 */
	public void reInitRadar()
	{
		this.activity.getSurface().queueEvent(new Runnable() {  
			@Override
			public void run()
			{
				map_radar = metaioSDK.createRadar();
				if (map_radar != null)
				{
					// 180 is the radar's size as passed to the SDK.
					map_radar.setSize(180);
					map_radar.setBackgroundTexture(AssetsManager.getAssetPath("main/radar_background.png"));
					map_radar.setObjectsDefaultTexture(AssetsManager.getAssetPath("main/default_radar_item.png"));
					// Anchored relative to the screen rather than to tracked content, so the radar
					// stays in the corner while the device moves.
					map_radar.setRelativeToScreen(IGeometry.ANCHOR_BR);
					map_radar.setPickingEnabled(true);
					
					map_radar.setTransparency(0.4f);
					map_radar.setVisible(false); //invisible at first
				}
			}
		});
	}
	
	/**
	 * Marks the given tag as completed in the current training step and shows a confirmation
	 * toast. Writes a log entry when this completes the step, unless the whole training is then
	 * complete. Does nothing outside training or when the training id is unknown.
	 */
	private void updateTrainingStatus(TAG tag)
	{
		// Same "not in training" test as checkTrainingStatus and isOperatorInTraining: an empty id
		// or step 0.
		if (this.selected_training_id.isEmpty() || this.num_current_training_step == 0)
			return;
		
		Training cur_training = this.model.getCurrentDepartment().getTrainingFromID(this.selected_training_id);
		if (cur_training != null)
		{
			// Every matching entry in the step is marked, so a tag listed twice in a step is
			// credited twice at once.
			Vector<TrainingTAG> all_tr_tags = cur_training.getTrainingTAGSInStep(this.num_current_training_step);
			for (int i = 0; i < all_tr_tags.size(); i++)
			{
				if (all_tr_tags.get(i).getDepartment_tag_id().equals(tag.getID()))
					all_tr_tags.get(i).setCompleted(true);
			}
			
			// The step completion is logged here; finishing the whole training is logged by the
			// next-step button instead.
			if (cur_training.isStepCompleted(this.num_current_training_step))
			{
				if (!cur_training.isTrainingCompleted())
				{
					this.model.getDataAccessController().getCache().logUserAction(this.model.getLoggedInOperator().getID(), TRAINING_LOG_TAG, "OK", "Training step " + String.valueOf(this.num_current_training_step) + " completed: " + cur_training.getId());
				}
			}
			
			// The toast appears for any tag closed during training, even one outside the current
			// step.
			String message = this.activity.getResources().getString(R.string.dep_nav_training_tag_scanned_text);
			CustomToastManager.showToast(this.activity, message, Toast.LENGTH_LONG, Gravity.CENTER);
			return;
		}
	}
	
	/**
	 * Returns true when the tag may be shown: outside training, when the training id is unknown,
	 * or when the tag belongs to the current step. Otherwise it returns false and shows an
	 * "invalid training tag" toast, at most once per 1.5 s.
	 */
	private boolean checkTrainingStatus(TAG scanned_tag)
	{
		// Outside training every tag passes.
		if (this.selected_training_id.isEmpty() || this.num_current_training_step == 0)
			return true; //not in training, display all stuff
		
		Training selected_training = this.model.getCurrentDepartment().getTrainingFromID(this.selected_training_id);
		if (selected_training != null)
		{
			Vector<TrainingTAG> all_tr_tags = selected_training.getTrainingTAGSInStep(this.num_current_training_step);
			for (int i = 0; i < all_tr_tags.size(); i++)
			{
				if (all_tr_tags.get(i).getDepartment_tag_id().equals(scanned_tag.getID()))
					return true;
			}

			// onDrawFrame calls this for each frame the same wrong code stays in view; the 1500 ms
			// gap limits the toast, e.g. frames at 0 ms, 800 ms and 1600 ms show it only at 0 and
			// 1600.
			long now = System.currentTimeMillis();
			if (now - this.training_tag_scan_timeout > 1500)
			{
				this.training_tag_scan_timeout = now;
				this.activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						String message = activity.getResources().getString(R.string.invalid_training_tag);
						CustomToastManager.showToast(activity, message, Toast.LENGTH_LONG, Gravity.CENTER);
					}
				});

			}

			// The tag is refused, whether or not the toast was shown.
			return false;
		}
		
		// An unknown training id lets the tag through rather than blocking navigation.
		return true;
	}
	
	/**
	 * Wires the training screens. Tapping a training previews it. Start begins step 1 and narrows
	 * visible tags to that step. Next-step advances or finishes the training. Stop aborts it and
	 * restores every tag.
	 */
	private void loadTrainingEventListeners()
	{
		ListView v = (ListView) this.activity.findViewById(R.id.training_listview_trainings);
		v.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) 
			{
				// Ignored while a training is running; see openTrainingAt.
				openTrainingAt(position);
			}
		});

		this.activity.findViewById(R.id.training_tag_button_close_listview_trainings).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view) 
					{
						activity.findViewById(R.id.training_tag_step_list_layout).setVisibility(View.GONE);
					}
				});

		this.activity.findViewById(R.id.training_button_close_content).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view) {
						activity.findViewById(R.id.training_content_container_layout).setVisibility(View.GONE);
					}
				});

		this.activity.findViewById(R.id.training_button_close_listview_trainings).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view) {
						activity.findViewById(R.id.training_list_layout).setVisibility(View.GONE);
					}
				});

		this.activity.findViewById(R.id.training_tag_button_next_step_trainings).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Assumes a training is selected and exists, since the step check is made
						// on it directly.
						Training cur_training = model.getCurrentDepartment().getTrainingFromID(selected_training_id);
						if (cur_training.isStepCompleted(num_current_training_step))
						{
							// Finishing needs all steps done and the current step to be the last
							// one. It clears the training state, restores the full tag list,
							// closes the step panel and shows the completion dialog.
							if (cur_training.isTrainingCompleted() && num_current_training_step == cur_training.getNumberOfSteps())
							{
								cur_training.resetTraining();
								selected_training_id = "";
								num_current_training_step = 0;

								model.getDataAccessController().getCache().logUserAction(model.getLoggedInOperator().getID(), TRAINING_LOG_TAG, "OK", "Training completed: " + cur_training.getId());
								updateRiskListViewAdapterForTraining(cur_training, true); //Training completed --> reset!

								activity.findViewById(R.id.training_tag_step_list_layout).setVisibility(View.GONE);

								showTrainingCompletedDialog();
								return;
							}

							// A completed step that is not the last one moves to the next step,
							// narrows the visible tags to it and reopens the step panel.
							num_current_training_step++;
							updateRiskListViewAdapterForTraining(cur_training, false);
							displayTrainingsList();
						}
						else
						{
							String message = activity.getResources().getString(R.string.training_step_not_completed_msg);
							CustomToastManager.showToast(activity, message, Toast.LENGTH_LONG, Gravity.CENTER);
						}
					}
				});

		this.activity.findViewById(R.id.training_tag_button_stop_trainings).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Logging and the restore of every tag happen only when the selected training
				// exists; the state is cleared in either case.
				Training cur_training = model.getCurrentDepartment().getTrainingFromID(selected_training_id);
				if (cur_training != null)
				{
					model.getDataAccessController().getCache().logUserAction(model.getLoggedInOperator().getID(), TRAINING_LOG_TAG, "OK", "Training aborted: " + cur_training.getId());
					updateRiskListViewAdapterForTraining(cur_training, true); //Training aborted --> reset! 
				}

				selected_training_id = "";
				num_current_training_step = 0;

				activity.findViewById(R.id.training_tag_step_list_layout).setVisibility(View.GONE);
			}
		});
		
		this.activity.findViewById(R.id.training_button_start).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Steps are numbered from 1, so setting 1 here is what turns training mode on.
				num_current_training_step = 1;
				Training selected_training = model.getCurrentDepartment().getTrainingFromID(selected_training_id);
				if (selected_training != null)
					model.getDataAccessController().getCache().logUserAction(model.getLoggedInOperator().getID(), TRAINING_LOG_TAG, "OK", "Training started: " + selected_training.getId());
				
				// Narrows the map, billboards and risk list to the first step's tags.
				updateRiskListViewAdapterForTraining(selected_training, false);
				
				activity.findViewById(R.id.training_content_container_layout).setVisibility(View.GONE);
				displayTrainingsList();
			}
		});
	}

	/**
	 * Either restores every tag to the list and scene (reset) or shows only the tags of the
	 * current training step. Step tags are found by id in the department map and shown through
	 * their index in the tag list.
	 */
	private void updateRiskListViewAdapterForTraining(Training selected_training, boolean reset_adapter)
	{
		// Without a risk adapter neither branch runs, and nothing changes.
		if (reset_adapter && rra != null)
		{
			this.enableAllRiskCategories(true);
			rra.clear();
			rra.addAll(model.getCurrentDepartment().getMap().getDepartment_tags());
		}
		else if (selected_training != null && rra != null)
		{
			// Everything is hidden first, then only the step's tags are made visible again below.
			this.enableAllRiskCategories(false);
			rra.clear();
			
			Vector<TrainingTAG> tr_tags = selected_training.getTrainingTAGSInStep(this.num_current_training_step);
			for (int i = 0; i < tr_tags.size(); i++)
			{
				TAG dep_tag = model.getCurrentDepartment().getMap().getTAG(tr_tags.get(i).getDepartment_tag_id());
				if (dep_tag != null)
				{
					// The tag list index selects the billboard and marker, as elsewhere in this
					// class; a tag id unknown to the map is skipped entirely.
					int idx_tag = model.getCurrentDepartment().getMap().getDepartment_tags().indexOf(dep_tag);
					if (idx_tag != -1)
					{
						this.billboards_navigation.get(idx_tag).setVisible(true);
						this.map_tag_views.get(idx_tag).setVisibility(View.VISIBLE);
					}
					
					rra.add(dep_tag);
				}
			}
		}
	}
	
	/**
	 * Binds the department's trainings to the training list; row taps map to the same list through
	 * openTrainingAt.
	 */
	private void initTrainingAdapter()
	{
		Vector<Training> trainings = model.getCurrentDepartment().getTrainings();
		tra = new TrainingRowAdapter(this.activity, R.layout.training_list_row, trainings);
		ListView vv = (ListView) this.activity.findViewById(R.id.training_listview_trainings);
		vv.setAdapter(tra);
	}
	
	/**
	 * Outside training, opens the list of trainings, or shows a toast when the department has
	 * none. During training, shows a panel with the current step's title, its message and a
	 * read-only list of its tags.
	 */
	private void displayTrainingsList()
	{	
		// Same "not in training" test used across this class; a selected but not started training
		// still opens the list.
		if ((this.selected_training_id.isEmpty() || this.num_current_training_step == 0))
		{
			if (this.model.getCurrentDepartment().getTrainings().isEmpty())
			{
				String msg_no_training = this.activity.getResources().getString(R.string.training_no_trainings);
				CustomToastManager.showToast(this.activity, msg_no_training, Toast.LENGTH_LONG, Gravity.CENTER);
			}
			else
				this.activity.findViewById(R.id.training_list_layout).setVisibility(View.VISIBLE);
		}
		else
		{
			this.activity.findViewById(R.id.training_list_layout).setVisibility(View.GONE);
			
			Training selected_training = this.model.getCurrentDepartment().getTrainingFromID(this.selected_training_id);
			// Re-checks the training, so an unknown id simply leaves the panel closed.
			if (selected_training != null && this.num_current_training_step != 0)
			{
				String step_name = this.activity.getResources().getString(R.string.training_step_word);
				TextView tv_layout_title = (TextView) this.activity.findViewById(R.id.training_tag_step_lit_title);
				tv_layout_title.setText(step_name + " " + String.valueOf(this.num_current_training_step));
				
				TextView tv_layout_desc = (TextView) this.activity.findViewById(R.id.training_tag_step_lit_desc);
				tv_layout_desc.setText(selected_training.getStepMessage(this.num_current_training_step));
				
				Vector<TrainingTAG> tr_tags = selected_training.getTrainingTAGSInStep(num_current_training_step);	
				
				ListView v = (ListView) this.activity.findViewById(R.id.training_tag_listview_trainings);
				// The step list shows tags for reference only.
				v.setClickable(false); //the UI must display them not allow any interaction
				
				TrainingTAGRowAdapter ttra = new TrainingTAGRowAdapter(this.activity, this.model.getCurrentDepartment().getMap(), R.layout.training_tag_list_row, tr_tags);
				v.setAdapter(ttra);
				
				this.activity.findViewById(R.id.training_tag_step_list_layout).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Previews the training at the given list position: its title, description and one text block
	 * per step with that step's tag count. Also selects it, so the start button can begin it.
	 */
	private void openTrainingAt(final int pos)
	{
		// Returns while a training is running, so selecting another training cannot replace it
		// mid-run.
		if (this.num_current_training_step != 0)
			return;
		
		Training training = this.model.getCurrentDepartment().getTrainings().get(pos);
		this.selected_training_id = training.getId();
		
		TextView tv_title = (TextView) activity.findViewById(R.id.training_content_title);
		tv_title.setText(training.getName());
		
		TextView tv_desc = (TextView) activity.findViewById(R.id.training_content_description);
		tv_desc.setText(training.getDescription());
		
		LinearLayout ll_steps_container = (LinearLayout) activity.findViewById(R.id.training_content_steps_container);
		ll_steps_container.removeAllViews();
		
		int num_steps = training.getNumberOfSteps();
		for (int i = 0; i < num_steps; i++)
		{
			// Steps are 1-based, hence i + 1 when reading tags and numbering the blocks.
			int num_tags_in_step = training.getTrainingTAGSInStep(i + 1).size();
			
			String step_word = this.activity.getResources().getString(R.string.training_step_word);
			String tags_number_word = this.activity.getResources().getString(R.string.training_number_steps_word);
			
			TextView tv_step = new TextView(activity);
			tv_step.setText(step_word + " " + String.valueOf(i + 1) + "\n" + tags_number_word + ": "+ String.valueOf(num_tags_in_step) + "\n");
			tv_step.setTextColor(this.activity.getResources().getColor(R.color.text_color));
			tv_step.setTextSize(23);
			ll_steps_container.addView(tv_step);
		}

		activity.findViewById(R.id.training_content_container_layout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * True only when a training is selected, started (step > 0) and still found in the current
	 * department.
	 */
	public boolean isOperatorInTraining()
	{
		if (this.selected_training_id.isEmpty() || this.num_current_training_step == 0)
			return false;
		
		Training selected_training = this.model.getCurrentDepartment().getTrainingFromID(this.selected_training_id);
		if (selected_training != null)
			return true;
		
		return false;
	}

	/**
	 * Changes the size of nine fixed text views of the content panel by the given number of
	 * pixels, looking them up once on first use.
	 */
	private void addTextSize(int amount)
	{
		// The views are looked up only on the first call and reused afterwards.
		if (this.textview_contents_to_enlarge == null)
		{
			this.textview_contents_to_enlarge = new Vector<TextView>();
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_description_title));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_description));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_procedure_title));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_procedure));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_detail_description_title));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_detail_description));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_detail_notes_title));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_detail_notes));
			this.textview_contents_to_enlarge.add((TextView) this.activity.findViewById(R.id.risk_content_detail_additional_title));
		}


		for (TextView tv : this.textview_contents_to_enlarge)
		{
			// getTextSize reports pixels, so setting the new size in pixel units changes it by
			// exactly the amount, e.g. 20 px becomes 22 px after one increase.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + amount);
		}
	}

	/**
	 * Informs the operator that the training finished; the dialog has a single OK button that just
	 * dismisses it.
	 */
	private void showTrainingCompletedDialog()
	{
		String message = this.activity.getResources().getString(R.string.training_completed_msg);
		AlertDialog.Builder builder = CustomToastManager.initDialog(this.activity, "Training", message);

		builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});

		builder.show();
	}
}
