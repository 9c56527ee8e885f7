/*
 * Drives the launch and main screens end to end under Robolectric, relying on the AngelsTestCase
 * base class for the activity, the test server and helpers such as startMain, signIn, waitUntil
 * and toastText. Each test signs operators in or out, then checks the displayed child index,
 * toasts, dialogs, the shared model and the offline cache files on external storage.
 * MobileRequest.IS_OFFLINE is a static flag shared by the app and the tests, so tests set it
 * directly to force the offline path. Every test except the first opens the main activity with
 * startMain before doing anything else.
 */
package com.cydarix.angels_sk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.network.MobileRequest;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1-4 and 15-17: the launch screen, signing in and out, the back key and the log.
 */
public class SignInJobsTest extends AngelsTestCase
{
	/**
	 * The connectivity service is fetched from the application so that its Robolectric shadow can
	 * drop or restore the active network.
	 */
	private static ConnectivityManager connectivity()
	{
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Offline answers are stored as XML files under "angels_server/offline_xml" on external
	 * storage, and this resolves one of them by name.
	 */
	private File offlineFile(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), "angels_server/offline_xml/" + name);
	}

	@Test
	public void launchScreenEnablesStartOpensMainTogglesModeAndShowsAbout() throws Exception
	{
		Angels40_intro_activity intro = Robolectric.buildActivity(Angels40_intro_activity.class).setup().get();
		View start = intro.findViewById(R.id.img_button_start);
		// The start button is polled until it is enabled rather than clicked at once, because the
		// launch activity enables it only after setup.
		waitUntil(start::isEnabled);
		start.performClick();
		assertEquals(Angels40_main_metaio.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

		ToggleButton online = intro.findViewById(R.id.toggle_button_online);
		assertTrue(online.isChecked());
		// While a network is present, each click on the online toggle flips IS_OFFLINE in the
		// opposite direction.
		online.performClick();
		assertTrue(MobileRequest.IS_OFFLINE);
		online.performClick();
		assertFalse(MobileRequest.IS_OFFLINE);

		// The first click goes offline again; with the network then removed, the second click
		// cannot go back online, so the toggle stays unchecked and a toast explains offline mode.
		online.performClick();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		online.performClick();
		assertFalse(online.isChecked());
		assertTrue(MobileRequest.IS_OFFLINE);
		assertEquals(intro.getString(R.string.offline_mode_description), toastText());

		intro.findViewById(R.id.button_about).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signInByBadgeDownloadsAllWritesTheCacheAndOpensTheHospitals() throws Exception
	{
		startMain();
		// Child 1 is the badge sign-in screen; scanning a badge that is not an operator id leaves
		// it there.
		assertEquals(1, displayedChild());
		scan("ANGELS");
		assertEquals(1, displayedChild());
		signIn("user_0");

		assertEquals(string(R.string.signed_in_welcome_text) + " Anna Rossi", toastText());
		assertTrue(visible(R.id.logout_layout));
		assertEquals(string(R.string.signed_in_text) + " Anna Rossi", text(R.id.logout_text_description));
		// Child 3 is the hospitals list, reached because user_0 has two hospitals.
		assertEquals(3, displayedChild());
		assertEquals(2, model().getHospitals().size());
		assertTrue(new File(model().getHospitals().get(0).getDepartments().get(0).getMap().getMap_image()).isFile());
		// Each name joins a request prefix with the user id and a hospital, department or tag id,
		// following the same scheme the cache rules test checks.
		for (String f : new String[] { "loginuser_0.xml", "logoutuser_0.xml", "departments_list2user_0.xml", "department_navigationuser_021.xml", "taguser_0111.xml" })
			assertTrue(f, offlineFile(f).isFile());
		// Once the full download has been cached, the app has switched itself to offline mode.
		assertTrue(MobileRequest.IS_OFFLINE);
	}

	@Test
	public void signInFailsWithAToastAndAnAlertComesInADialogBeforeTheOnlyHospital() throws Exception
	{
		startMain();
		signIn("nobody");
		// An unknown id shows an error toast, keeps the badge screen state and hides the loading
		// layout again.
		assertEquals(string(R.string.signed_in_text_error), toastText());
		assertTrue(model().isLoginAutoLayout());
		assertFalse(visible(R.id.loading_data_layout));

		// user_2 has a single hospital, so the list is skipped and child 5, that hospital's
		// departments, is shown with the alert dialog on top.
		signIn("user_2");
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		assertTrue(((TextView) d.findViewById(R.id.custom_dialog_message)).getText().toString().contains("Fire drill today"));
		assertEquals(5, displayedChild());
		assertEquals("1", model().getCurrentHospital().getId());
		assertEquals(3, model().getDepartments().size());
	}

	@Test
	public void signInByTypedIdAndBackToTheBadge() throws Exception
	{
		startMain();
		click(R.id.login_auto_button_manual_login);
		// The manual button shows child 0, and its back button returns to child 1.
		assertEquals(0, displayedChild());
		click(R.id.login_manual_button_back);
		assertEquals(1, displayedChild());

		click(R.id.login_auto_button_manual_login);
		((TextView) activity.findViewById(R.id.login_manual_text_password)).setText("user_0");
		click(R.id.login_manual_button_login);
		// Sign-in runs asynchronously, so the test waits for the model to reach the hospitals
		// state before reading the operator.
		waitUntil(() -> model().isHospitalsAutoLayout());
		assertEquals("user_0", model().getLoggedInOperator().getID());
		assertEquals(3, displayedChild());
	}

	@Test
	public void offlineSignInReadsTheCacheAndReportsDataNotFound() throws Exception
	{
		startMain();
		// Going offline before anything has been cached leaves nothing to read, so sign-in reports
		// data not found and stays on the badge screen.
		MobileRequest.IS_OFFLINE = true;
		signIn("user_0");
		assertEquals(string(R.string.data_not_found_message), toastText());
		assertTrue(model().isLoginAutoLayout());

		// An online sign-in fills the cache. After sign-out, the server is stopped and nulled so
		// the next sign-in can only succeed from the cached files.
		MobileRequest.IS_OFFLINE = false;
		signIn("user_0");
		logOut();
		MobileRequest.IS_OFFLINE = true;
		server.stop();
		server = null;
		signIn("user_0");
		assertEquals(3, displayedChild());
		assertEquals("Ospedale Santa Maria", model().getHospitals().get(1).getName());
	}

	/**
	 * Confirms the sign-out dialog and waits until the model is back on the badge state.
	 */
	private void logOut() throws InterruptedException
	{
		click(R.id.logout_button_logout);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> model().isLoginAutoLayout());
	}

	@Test
	public void signOutAsksConfirmationAndGoesBackToTheFirstScreenOnline() throws Exception
	{
		startMain();
		signIn("user_0");
		click(R.id.logout_button_logout);
		// Cancelling the confirmation closes the dialog and keeps the operator on the hospitals
		// list.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog().isShowing());
		assertEquals(3, displayedChild());

		// With the server down, an online sign-out fails with data not found and leaves the
		// hospitals list showing.
		serverDown();
		click(R.id.logout_button_logout);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitForData();
		assertEquals(string(R.string.data_not_found_message), toastText());
		assertEquals(3, displayedChild());

		// In offline mode sign-out needs no server. It clears the operator, hides the sign-out bar
		// and returns the app to online mode.
		MobileRequest.IS_OFFLINE = true;
		logOut();
		assertNull(model().getLoggedInOperator());
		assertEquals(1, displayedChild());
		assertFalse(visible(R.id.logout_layout));
		assertFalse(MobileRequest.IS_OFFLINE);
	}

	@Test
	public void backKeyAndLeavingResetTheModelAndTheCheckSwitchesMode() throws Exception
	{
		startMain();
		signIn("user_0");
		// The back key resets the model to LOGIN_AUTO, drops the operator and finishes the
		// activity.
		activity.onBackPressed();
		assertEquals(ANGELS_VISUALIZATION_STATE.LOGIN_AUTO, model().getVisualizationState());
		assertNull(model().getLoggedInOperator());
		assertTrue(activity.isFinishing());

		startMain();
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		// Advancing the main looper by five minutes runs the activity's scheduled connectivity
		// check; with no network it switches to offline and toasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(MobileRequest.IS_OFFLINE);
		assertEquals(string(R.string.offline_mode_description), toastText());
		// Restoring the saved network and advancing again lets the same check switch back to
		// online.
		shadowOf(connectivity()).setActiveNetworkInfo(network);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertFalse(MobileRequest.IS_OFFLINE);
	}

	@Test
	public void userActionsAreLoggedAndTheLogIsUploaded() throws Exception
	{
		startMain();
		signIn("user_0");
		String log = new String(Files.readAllBytes(new File(model().getDataAccessController().getCache().getUserLogFile("user_0")).toPath()));
		// Each log line is an 8-digit date and a 6-digit time joined by an underscore, then
		// action, result and user id, separated by semicolons.
		assertTrue(log.matches("\\d{8}_\\d{6};LOGIN;OK;user_0\\s*"));
		// The server stores the uploaded log as "log" plus the user id plus ".csv", and it must
		// match the local file byte for byte.
		assertEquals(log, new String(Files.readAllBytes(new File(server.getUploadDir(), "loguser_0.csv").toPath())));
	}
}
