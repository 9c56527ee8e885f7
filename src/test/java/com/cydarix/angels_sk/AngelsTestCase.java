package com.cydarix.angels_sk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.AngelsClient;
import com.cydarix.angels_sk.network.MobileRequest;
import com.metaio.sdk.MetaioSurfaceView;
import com.metaio.sdk.jni.IMetaioSDKAndroid;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.AngelsServer;

/**
 * The host's part: the server stand-in the app is pointed at through the proxy setting, media info
 * for Robolectric's MediaPlayer, the statics reset, and ways to drive the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AngelsTestCase
{
	protected static AngelsServer server;
	protected Angels40_main_metaio activity;

	@Before
	public void setUpHost() throws Exception
	{
		if (server == null)
			server = AngelsServer.start(0, new File("stubs/server/data.xml"), Files.createTempDirectory("uploads").toFile());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));

		Field f = AngelsClient.class.getDeclaredField("instance_initialized");
		f.setAccessible(true);
		f.setBoolean(null, false);
		MobileRequest.IS_OFFLINE = false;
		IMetaioSDKAndroid.holdBeforeCamera(null);
	}

	/**
	 * Puts the app online and points it at a closed port: its requests then fail to connect.
	 */
	protected static void serverDown()
	{
		MobileRequest.IS_OFFLINE = false;
		System.setProperty("http.proxyPort", "1");
	}

	protected Angels40_main_metaio startMain()
	{
		activity = Robolectric.buildActivity(Angels40_main_metaio.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the given number of frames be rendered.
	 */
	protected static void frames(int n)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * MetaioSurfaceView.FRAME_MILLIS));
	}

	/**
	 * Holds the code before the camera until the app has read it, then takes it away.
	 */
	protected static void scan(String qr_code)
	{
		IMetaioSDKAndroid.holdBeforeCamera(qr_code);
		frames(2);
		IMetaioSDKAndroid.holdBeforeCamera(null);
	}

	/**
	 * Runs the main looper until the background requests have brought the condition about.
	 */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle();
			Thread.sleep(5);
		}
	}

	protected AngelsClient model()
	{
		return AngelsClient.getInstance();
	}

	protected void waitForData() throws InterruptedException
	{
		waitUntil(() -> !model().isDataRetrieving() && activity.findViewById(R.id.loading_data_layout).getVisibility() != View.VISIBLE);
	}

	protected int displayedChild()
	{
		return ((ViewFlipper) activity.findViewById(R.id.wrapper_layout)).getDisplayedChild();
	}

	/**
	 * Holds the code before the camera until the app asks for data, then waits for the answer.
	 */
	protected void request(String qr_code) throws InterruptedException
	{
		ANGELS_VISUALIZATION_STATE state = model().getVisualizationState();
		int toasts = ShadowToast.shownToastCount();
		IMetaioSDKAndroid.holdBeforeCamera(qr_code);
		waitUntil(() -> {
			frames(1);
			return model().isDataRetrieving() || model().getVisualizationState() != state || ShadowToast.shownToastCount() > toasts;
		});
		IMetaioSDKAndroid.holdBeforeCamera(null);
		waitForData();
	}

	protected void signIn(String operator_id) throws InterruptedException
	{
		request("ANGELS::" + operator_id);
	}

	protected void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	protected void clickRow(int list_id, int position)
	{
		ListView list = activity.findViewById(list_id);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	protected boolean visible(int id)
	{
		return activity.findViewById(id).isShown();
	}

	protected String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toastText()
	{
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
	}

	protected static AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String string(int id)
	{
		return activity.getString(id);
	}
}
