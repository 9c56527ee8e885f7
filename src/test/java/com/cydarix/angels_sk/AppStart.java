package com.cydarix.angels_sk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, not a test (the test run leaves it out): `mvn test -Dtest=AppStart` launches the app in
 * its host with the server stand-in, presses Start and prints what the main screen shows.
 */
public class AppStart extends AngelsTestCase
{
	@Test
	public void start() throws Exception
	{
		Angels40_intro_activity intro = Robolectric.buildActivity(Angels40_intro_activity.class).setup().get();
		View start = intro.findViewById(R.id.img_button_start);
		waitUntil(start::isEnabled);
		start.performClick();
		Intent intent = shadowOf(intro).getNextStartedActivity();
		activity = Robolectric.buildActivity(Angels40_main_metaio.class, intent).setup().get();
		idle();

		ViewFlipper screen = activity.findViewById(R.id.wrapper_layout);
		System.out.println("Screen " + screen.getDisplayedChild() + ": " + activity.getResources().getResourceEntryName(screen.getCurrentView().getId()));
		print(screen.getCurrentView());
	}

	private static void print(View v)
	{
		if (v instanceof TextView && v.isShown())
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
