// Stand-in for the AR engine's radar (the engine itself can't be had): a square of the given size on
// the screen that keeps the geometries added to it.
package com.metaio.sdk.jni;

import java.util.Vector;

public class IRadar extends IGeometry
{
	private float size = 0;
	private String background_texture = "";
	private String objects_default_texture = "";
	private Vector<IGeometry> objects = new Vector<IGeometry>();

	IRadar()
	{
		super(null);
	}

	@Override
	public EGEOMETRY_TYPE getType()
	{
		return EGEOMETRY_TYPE.EGEOMETRY_TYPE_RADAR;
	}

	public void add(IGeometry geometry)
	{
		objects.add(geometry);
	}

	public Vector<IGeometry> getObjects() { return objects; }
	public float getSize() { return size; }
	public void setSize(float size) { this.size = size; }
	public String getBackgroundTexture() { return background_texture; }
	public void setBackgroundTexture(String path) { background_texture = path; }
	public String getObjectsDefaultTexture() { return objects_default_texture; }
	public void setObjectsDefaultTexture(String path) { objects_default_texture = path; }

	/**
	 * Whether the screen point falls on the radar, anchored as set on a screen of that size. A radar
	 * not anchored to the screen stands in the scene, where the stand-in does not pick.
	 */
	boolean contains(int x, int y, int screen_width, int screen_height)
	{
		int anchor = getRelativeToScreen();
		if (anchor == 0)
			return false;
		float left = (anchor & ANCHOR_RIGHT) != 0 ? screen_width - size : 0;
		float top = (anchor & ANCHOR_BOTTOM) != 0 ? screen_height - size : 0;
		return x >= left && x < left + size && y >= top && y < top + size;
	}
}
