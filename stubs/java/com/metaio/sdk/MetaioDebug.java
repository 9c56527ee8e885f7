// Stand-in for the AR engine's debug log (the engine itself can't be had): logs through Android's log.
package com.metaio.sdk;

import android.util.Log;

public class MetaioDebug
{
	private static final String TAG = "MetaioSDK";

	public static void log(String message)
	{
		Log.d(TAG, message);
	}

	public static void printStackTrace(int priority, Throwable e)
	{
		Log.println(priority, TAG, Log.getStackTraceString(e));
	}
}
