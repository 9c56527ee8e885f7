// Stand-in for the AR engine's callback type (the engine itself can't be had); the app hands none.
package com.metaio.sdk.jni;

public class IMetaioSDKCallback
{
}
