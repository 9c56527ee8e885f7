// Stand-in for the AR engine's geometry kinds (the engine itself can't be had).
package com.metaio.sdk.jni;

public enum EGEOMETRY_TYPE
{
	EGEOMETRY_TYPE_MODEL,
	EGEOMETRY_TYPE_RADAR
}
