/*
 * Every test enters department 11 of hospital 1 as operator user_0 and checks what each action
 * shows: risk list and alerts on entry, tag scans, risk filters, the radar map turned by the
 * compass heading, the tag content balloon, additional media, AR placement and trainings. Helpers
 * reach the activity's navigation controller by reflection, find SDK geometries by name or source
 * file, and read the operator's log file, whose lines the tests match to confirm what was logged.
 */
package com.cydarix.angels_sk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.cydarix.angels_sk.controller.view.DepartmentNavigationViewController;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.IRadar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 7-14: walking a department, its filters, map, tag contents, AR and trainings.
 */
public class NavigationJobsTest extends AngelsTestCase
{
	/**
	 * Each step waits for its data: sign-in, then hospital 1, then the department's code, leaving
	 * the app on the department navigation screen.
	 */
	private void enterDepartment(String department_id) throws InterruptedException
	{
		startMain();
		signIn("user_0");
		request("ANGELS::1");
		request("ANGELS::" + department_id);
	}

	/**
	 * Back to scanning, then the tag's QR code.
	 */
	private void scanTag(String tag_id)
	{
		click(R.id.department_navigation_button_start_tag_scanning);
		// A tag code is the prefix and the bare tag id, with no department part.
		scan("ANGELS::" + tag_id);
	}

	private void openTag(String tag_id) throws InterruptedException
	{
		// The info button shows the scanned tag; pressing it fetches the tag's contents, so the
		// test waits until loading ends before looking at the balloon.
		scanTag(tag_id);
		click(R.id.department_navigation_button_info_current);
		waitForData();
	}

	private void closeBalloon()
	{
		// Closing asks for confirmation, answered yes here; the tests check the TAG_READ log line
		// and training progress only after this close.
		click(R.id.department_navigation_button_close_visual_content);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private IGeometry geometry(String name_or_file)
	{
		// Matches by geometry name, by being the radar when asked for "radar", or by the end of
		// the source file path; returns the first match in the SDK's list, or null.
		for (IGeometry g : activity.getSDK().getGeometries())
			if (g.getName().equals(name_or_file) || g instanceof IRadar && name_or_file.equals("radar")
					|| g.getSourceFile() != null && g.getSourceFile().endsWith(name_or_file))
				return g;
		return null;
	}

	private Object navigationField(String name) throws Exception
	{
		// The controller field is private in the activity and its fields private in the
		// controller, so both are read reflectively; renaming either field makes this throw
		// NoSuchFieldException.
		Field f = Angels40_main_metaio.class.getDeclaredField("dep_navig_view_ctrl");
		f.setAccessible(true);
		Field g = DepartmentNavigationViewController.class.getDeclaredField(name);
		g.setAccessible(true);
		return g.get(f.get(activity));
	}

	private int listCount(int list_id)
	{
		return ((ListView) activity.findViewById(list_id)).getAdapter().getCount();
	}

	private ViewGroup mapIcons()
	{
		// The first child of the map overlay holds the icons; the tests count, hide and tap its
		// children and read its rotation.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.department_navigation_overlay_image_layout)).getChildAt(0);
	}

	private String log() throws Exception
	{
		// The cache gives the log file path for the operator id; the whole file is read as one
		// string for contains checks.
		return new String(Files.readAllBytes(new File(model().getDataAccessController().getCache().getUserLogFile("user_0")).toPath()));
	}

	@Test
	public void criticalRisksOnEntryThenATagScanShowsItsRiskAndFallsBackToScanning() throws Exception
	{
		enterDepartment("11");
		assertEquals(6, displayedChild());
		assertTrue(visible(R.id.department_navigation_listview_risks_layout));
		// On entry the list shows only the department's critical risks, one here, with the alert
		// sound playing and a 500 ms vibration.
		assertEquals(1, listCount(R.id.department_navigation_listview_risks));
		assertTrue(((MediaPlayer) navigationField("alert_mp")).isPlaying());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());

		// Reading tag 112 hides its own billboard while the others stay visible and placed away
		// from the origin, and switches the SDK to orientation tracking for the radar.
		scan("ANGELS::112");
		assertTrue(visible(R.id.department_navigation_button_info_current));
		assertEquals("Reagents cabinet", text(R.id.department_navigation_button_info_current));
		assertTrue(visible(R.id.department_navigation_pie_layout));
		assertTrue(activity.findViewById(R.id.department_navigation_button_pie).getBackground() instanceof AnimationDrawable);
		assertTrue(((MediaPlayer) navigationField("alert_mp_tags")).isPlaying());
		assertFalse(geometry("112").isVisible());
		assertTrue(geometry("111").isVisible());
		assertNotEquals(0, geometry("111").getTranslation().getX(), 0.1);
		assertTrue(geometry("radar").isVisible());
		assertTrue(activity.getSDK().getTrackingConfiguration().endsWith("main/orientation_tracking.xml"));
		assertFalse(visible(R.id.department_navigation_qr_code_scan_layout));

		// Four idle minutes are enough for the app to drop back to QR scanning on its own: radar
		// hidden and tracking reset to "QRCODE".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertTrue(visible(R.id.department_navigation_qr_code_scan_layout));
		assertFalse(geometry("radar").isVisible());
		assertEquals("QRCODE", activity.getSDK().getTrackingConfiguration());
		// A department code with an empty tag part reads no tag, so scanning stays shown; with a
		// tag part, tag 113 is read.
		scan("ANGELS::11;;");
		assertTrue(visible(R.id.department_navigation_qr_code_scan_layout));

		scan("ANGELS::11;;113");
		assertEquals("Protective gloves required", text(R.id.department_navigation_button_info_current));
		click(R.id.department_navigation_button_start_tag_scanning);
		assertTrue(visible(R.id.department_navigation_qr_code_scan_layout));
	}

	@Test
	public void riskFiltersHideBillboardsMapIconsAndListRows() throws Exception
	{
		enterDepartment("11");
		scan("ANGELS::113");
		// The first press hides the risk list; the second shows it again, now with all three of
		// the department's risks.
		click(R.id.department_navigation_button_display_risks_listview);
		assertFalse(visible(R.id.department_navigation_listview_risks_layout));
		click(R.id.department_navigation_button_display_risks_listview);
		assertEquals(3, listCount(R.id.department_navigation_listview_risks));

		// Turning off category 2 hides tag 112's billboard, the map icon at index 2 and one list
		// row; turning it on again restores the billboard.
		click(R.id.img_button_risk_category2);
		assertFalse(geometry("112").isVisible());
		assertEquals(View.GONE, mapIcons().getChildAt(2).getVisibility());
		assertEquals(2, listCount(R.id.department_navigation_listview_risks));
		click(R.id.img_button_risk_category2);
		assertTrue(geometry("112").isVisible());

		// Pressed with every category on, this turns them all off: no rows, no billboards and the
		// need toggle unchecked; a second press brings the three rows back.
		click(R.id.img_button_enable_all_categories);
		assertEquals(0, listCount(R.id.department_navigation_listview_risks));
		assertFalse(geometry("111").isVisible());
		assertFalse(((ToggleButton) activity.findViewById(R.id.img_button_need_categories)).isChecked());
		click(R.id.img_button_enable_all_categories);
		assertEquals(3, listCount(R.id.department_navigation_listview_risks));

		// Opens the risk categories panel in place of the main one; the back button swaps them
		// again.
		click(R.id.img_button_warning_categories);
		assertTrue(visible(R.id.department_navigation_risk_categories_layout));
		assertFalse(visible(R.id.department_navigation_main_categories_layout));
		click(R.id.button_back_categories_list);
		assertTrue(visible(R.id.department_navigation_main_categories_layout));

		click(R.id.department_navigation_show_toolbar);
		assertFalse(visible(R.id.department_navigation_categories_toolbar_layout));
		click(R.id.department_navigation_show_toolbar);
		assertTrue(visible(R.id.department_navigation_categories_toolbar_layout));

		click(R.id.department_navigation_button_close_listview_risks);
		assertFalse(visible(R.id.department_navigation_listview_risks_layout));
	}

	@Test
	public void touchingTheRadarOpensTheMapTurnedByTheHeadingWithATagPerIcon() throws Exception
	{
		// Robolectric's sensor manager starts with no sensors, so an accelerometer and a
		// magnetometer are added before the activity starts and registers its listeners.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		enterDepartment("11");
		scan("ANGELS::112");

		View surface = activity.getSurface();
		long t = SystemClock.uptimeMillis();
		// A DOWN then UP near the bottom-right corner reaches the surface's touch listener, which
		// picks the radar on UP and opens the map overlay.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() - 5, surface.getHeight() - 5, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, surface.getWidth() - 5, surface.getHeight() - 5, 0));
		assertTrue(visible(R.id.department_navigation_overlay_map_layout));
		assertEquals(4, mapIcons().getChildCount());

		// Gravity straight down plus a field with a horizontal part gives a heading away from
		// zero; after one frame the icon group is turned by 15 minus that heading.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { -20, 0, -40 }).build());
		frames(1);
		float heading = activity.getSensors().getHeading();
		assertNotEquals(0, heading, 1);
		assertEquals(15 - heading, mapIcons().getRotation(), 0.01);

		// Tapping icon 3 fetches that tag's contents and opens its balloon, here the gloves risk.
		mapIcons().getChildAt(3).performClick();
		waitForData();
		assertTrue(visible(R.id.department_navigation_visual_content_container_layout));
		assertEquals("Protective gloves required", text(R.id.risk_content_title));
		click(R.id.department_navigation_overlay_map_close);
		assertFalse(visible(R.id.department_navigation_overlay_map_layout));

		// Grid and map exclude each other: showing the map hides the grid billboard and unchecks
		// the grid toggle.
		click(R.id.department_navigation_button_display_grid);
		assertTrue(geometry("main/grid1.png").isVisible());
		click(R.id.department_navigation_button_display_map);
		assertTrue(geometry("grid_map_tmp.png").isVisible());
		assertFalse(geometry("main/grid1.png").isVisible());
		assertFalse(((ToggleButton) activity.findViewById(R.id.department_navigation_button_display_grid)).isChecked());
	}

	@Test
	public void theBalloonShowsTheTagContentsDetailsFontSizeAndCloseLogsTheTag() throws Exception
	{
		enterDepartment("11");
		openTag("111");
		assertTrue(visible(R.id.department_navigation_visual_content_container_layout));
		assertEquals("Biological samples", text(R.id.risk_content_title));
		// The description file the test server serves is read directly, so the balloon text is
		// compared with it apart from surrounding whitespace.
		String description = new String(Files.readAllBytes(new File("stubs/server/media/t111_description.txt").toPath()));
		assertEquals(description.trim(), text(R.id.risk_content_description).trim());
		assertNotEquals(text(R.id.risk_content_procedure), text(R.id.risk_content_detail_notes));
		// Expected content counts for layers 2 to 5 in order; the next test uses layer 2 for
		// images, 3 for video, 4 for sound and 5 for the model.
		int[] counts = { 2, 1, 1, 1 };
		int[] layers = { R.id.department_navigation_visual_content_inner_layer_2, R.id.department_navigation_visual_content_inner_layer_3,
				R.id.department_navigation_visual_content_inner_layer_4, R.id.department_navigation_visual_content_inner_layer_5 };
		for (int i = 0; i < 4; i++)
			assertEquals(counts[i], ((ViewGroup) activity.findViewById(layers[i])).getChildCount());

		// The details page is the flipper's child 1; back returns to child 0.
		click(R.id.department_navigation_button_go_details);
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.department_navigation_visual_content_flipper_layout)).getDisplayedChild());
		click(R.id.department_navigation_button_back_details);
		assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.department_navigation_visual_content_flipper_layout)).getDisplayedChild());

		TextView desc = activity.findViewById(R.id.risk_content_description);
		// Each font button moves the description's size by 2, as getTextSize reports it.
		float size = desc.getTextSize();
		click(R.id.department_navigation_button_increase_font);
		assertEquals(size + 2, desc.getTextSize(), 0.01);
		click(R.id.department_navigation_button_decrease_font);
		assertEquals(size, desc.getTextSize(), 0.01);

		closeBalloon();
		assertFalse(visible(R.id.department_navigation_visual_content_container_layout));
		assertTrue(log().contains(";TAG_READ;OK;TAG read: 111"));

		// With the server unreachable the tag's contents can't load: a toast, and no balloon.
		serverDown();
		openTag("112");
		assertEquals(string(R.string.data_not_found_message), toastText());
		assertFalse(visible(R.id.department_navigation_visual_content_container_layout));
	}

	/**
	 * Looks in the layer's first child group, which holds the content views the tests tap by
	 * index.
	 */
	private View content(int layer_id, int index)
	{
		return ((ViewGroup) ((ViewGroup) activity.findViewById(layer_id)).getChildAt(0)).getChildAt(index);
	}

	@Test
	public void additionalContentsShowImageVideoAndModelOverTheCameraAndPlayTheSound() throws Exception
	{
		enterDepartment("11");
		openTag("111");

		// Tapping the image shows it in the container over the camera.
		content(R.id.department_navigation_visual_content_inner_layer_2, 0).performClick();
		ViewGroup container = activity.findViewById(R.id.display_visual_content_container_layout);
		assertTrue(container.isShown());
		ImageView image = (ImageView) container.getChildAt(0);
		assertNotNull(image.getDrawable());
		long t = SystemClock.uptimeMillis();
		// Two quick taps 100 ms apart make a double tap, which zooms the image to twice its size.
		for (int i = 0; i < 2; i++)
		{
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertEquals(2.0f, image.getScaleX(), 0.01);
		click(R.id.display_visual_content_container_close_button);
		assertFalse(container.isShown());

		// The video plays as a movie geometry while navigation is hidden; tapping the overlay's
		// first child stops it, removes the geometry and brings navigation back.
		content(R.id.department_navigation_visual_content_inner_layer_3, 0).performClick();
		idle();
		assertTrue(visible(R.id.dummy_content_layout));
		assertFalse(visible(R.id.department_navigation_layout));
		IGeometry movie = geometry("t111_video.mp4");
		assertTrue(movie.isMoviePlaying());
		((ViewGroup) activity.findViewById(R.id.dummy_content_layout)).getChildAt(0).performClick();
		idle();
		assertFalse(movie.isMoviePlaying());
		assertNull(geometry("t111_video.mp4"));
		assertTrue(visible(R.id.department_navigation_layout));

		content(R.id.department_navigation_visual_content_inner_layer_5, 0).performClick();
		// The model is loaded from the local media folder; deleting that file and tapping again
		// checks that the overlay still closes back to navigation.
		File model = new File(geometry("model.obj").getSourceFile());
		assertTrue(model.getPath().endsWith("/media/model.obj"));
		((ViewGroup) activity.findViewById(R.id.dummy_content_layout)).getChildAt(0).performClick();
		assertNull(geometry("model.obj"));
		model.delete();
		content(R.id.department_navigation_visual_content_inner_layer_5, 0).performClick();
		((ViewGroup) activity.findViewById(R.id.dummy_content_layout)).getChildAt(0).performClick();
		assertTrue(visible(R.id.department_navigation_layout));

		View sound = content(R.id.department_navigation_visual_content_inner_layer_4, 0);
		DataSource audio = DataSource.toDataSource(new File(model.getParent(), "t111_audio.wav").getPath());
		// The player is made to throw on this file, so the first tap fails and the button keeps
		// the play icon.
		ShadowMediaPlayer.addException(audio, new IOException("unreadable"));
		sound.performClick();
		assertEquals(R.drawable.play_button, shadowOf(sound.getBackground()).getCreatedFromResId());
		ShadowMediaPlayer.resetStaticState();
		// resetStaticState also drops the media info provider set in setUpHost, so it is set
		// again; taps then toggle between pause and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		sound.performClick();
		assertEquals(R.drawable.pause_button, shadowOf(sound.getBackground()).getCreatedFromResId());
		sound.performClick();
		assertEquals(R.drawable.play_button, shadowOf(sound.getBackground()).getCreatedFromResId());
	}

	@Test
	public void contentsMarkedForArArePlacedOnTheTagImage() throws Exception
	{
		enterDepartment("11");
		openTag("111");
		// These taps mark four contents for AR placement, which the four distinct x offsets below
		// confirm.
		content(R.id.department_navigation_visual_content_inner_layer_2, 1).performClick();
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.department_navigation_visual_content_inner_layer_2)).getChildAt(1)).getChildAt(1).performClick();
		content(R.id.department_navigation_visual_content_inner_layer_3, 1).performClick();
		content(R.id.department_navigation_visual_content_inner_layer_5, 1).performClick();
		click(R.id.department_navigation_button_start_ar_visualization);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// AR switches to a markerless tracking file written for the tag, whose reference image is
		// the tag's own picture.
		String tracking = activity.getSDK().getTrackingConfiguration();
		assertTrue(tracking.endsWith("metaio_markerless_tracker.xml"));
		assertTrue(new String(Files.readAllBytes(new File(tracking).toPath())).contains("<ReferenceImage>tag_111.png</ReferenceImage>"));
		// Media geometries in coordinate system 1 each get their own x translation, so four marked
		// contents give four distinct offsets.
		Set<Float> offsets = new HashSet<>();
		for (IGeometry g : activity.getSDK().getGeometries())
			if (g.getCoordinateSystemID() == 1 && g.getSourceFile() != null && g.getSourceFile().contains("/media/"))
				offsets.add(g.getTranslation().getX());
		assertEquals(4, offsets.size());
		assertFalse(geometry("112").isVisible());
		assertTrue(log().contains("TAG read: 111"));
	}

	@Test
	public void touchingABillboardOpensItsTag() throws Exception
	{
		enterDepartment("11");
		scan("ANGELS::112");
		// Calls the touch callback directly with tag 113's billboard, as a surface tap that picked
		// it would.
		activity.onGeometryTouched(geometry("113"));
		waitForData();
		assertTrue(visible(R.id.department_navigation_visual_content_container_layout));
		assertEquals("Protective gloves required", text(R.id.risk_content_title));
	}

	private void startTraining() throws InterruptedException
	{
		enterDepartment("11");
		click(R.id.department_navigation_button_training_mode);
		assertTrue(visible(R.id.training_list_layout));
		// Department 11 has one training, whose content lists two steps before Start.
		assertEquals(1, listCount(R.id.training_listview_trainings));
		clickRow(R.id.training_listview_trainings, 0);
		assertTrue(visible(R.id.training_content_container_layout));
		assertEquals("Laboratory safety round", text(R.id.training_content_title));
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.training_content_steps_container)).getChildCount());
		click(R.id.training_button_start);
		assertTrue(visible(R.id.training_tag_step_list_layout));
	}

	@Test
	public void aTrainingGoesStepByStepThroughTheTagsReadToItsCompletion() throws Exception
	{
		startTraining();
		// Step 1 lists one tag to read, and the risk list also shows a single row.
		assertEquals(string(R.string.training_step_word) + " 1", text(R.id.training_tag_step_lit_title));
		assertEquals(1, listCount(R.id.training_tag_listview_trainings));
		assertEquals(1, listCount(R.id.department_navigation_listview_risks));

		// Tag 111 isn't part of step 1: a toast refuses it and the info button stays hidden.
		scanTag("111");
		assertEquals(string(R.string.invalid_training_tag), toastText());
		assertFalse(visible(R.id.department_navigation_button_info_current));

		// The step's tag counts once its balloon is closed; only then does Next move to step 2,
		// which lists two tags.
		openTag("113");
		closeBalloon();
		assertEquals(string(R.string.dep_nav_training_tag_scanned_text), toastText());
		click(R.id.training_tag_button_next_step_trainings);
		assertEquals(string(R.string.training_step_word) + " 2", text(R.id.training_tag_step_lit_title));
		assertEquals(2, listCount(R.id.training_tag_listview_trainings));

		openTag("111");
		closeBalloon();
		// Next after the last step ends the training: the step list closes, a completion dialog
		// shows, all three risks return and the log records the completion.
		click(R.id.training_tag_button_next_step_trainings);
		assertFalse(visible(R.id.training_tag_step_list_layout));
		assertEquals(string(R.string.training_completed_msg), ((TextView) dialog().findViewById(R.id.custom_dialog_message)).getText().toString());
		assertEquals(3, listCount(R.id.department_navigation_listview_risks));
		assertTrue(log().contains(";TRAINING;OK;Training completed: 1"));
	}

	@Test
	public void aStepNotCompletedIsRefusedStopEndsTheTrainingAndNoTrainingsIsSaid() throws Exception
	{
		startTraining();
		// Next before the step's tag is read is refused with a toast and stays on step 1.
		click(R.id.training_tag_button_next_step_trainings);
		assertEquals(string(R.string.training_step_not_completed_msg), toastText());
		assertEquals(string(R.string.training_step_word) + " 1", text(R.id.training_tag_step_lit_title));

		// Stop ends the training, restores all three risks and logs an abort.
		click(R.id.training_tag_button_stop_trainings);
		assertFalse(visible(R.id.training_tag_step_list_layout));
		assertEquals(3, listCount(R.id.department_navigation_listview_risks));
		assertTrue(log().contains(";TRAINING;OK;Training aborted: 1"));

		click(R.id.department_navigation_button_back);
		// Department 12 has no trainings, so the training button only shows a toast.
		request("ANGELS::12");
		click(R.id.department_navigation_button_training_mode);
		assertEquals(string(R.string.training_no_trainings), toastText());
		assertFalse(visible(R.id.training_list_layout));
	}
}
