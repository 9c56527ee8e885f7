/*
 * Exposes a host's Android activity and its Metaio SDK handle through one interface.
 */
package com.cydarix.angels_sk;

import android.app.Activity;

import com.metaio.sdk.jni.IMetaioSDKAndroid;

public interface IMetaioAngelsActivity
{
	Activity getActivity();
	IMetaioSDKAndroid getSDK();
}
