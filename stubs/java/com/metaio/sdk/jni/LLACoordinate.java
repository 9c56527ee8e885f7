// Stand-in for the AR engine's location type (the engine itself can't be had); the app only names it.
package com.metaio.sdk.jni;

public class LLACoordinate
{
}
