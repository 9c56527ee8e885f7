// Stand-in for the AR engine's list of tracking results (the engine itself can't be had).
package com.metaio.sdk.jni;

import java.util.Vector;

public class TrackingValuesVector extends Vector<TrackingValues>
{
}
