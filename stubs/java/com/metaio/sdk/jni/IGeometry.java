// Stand-in for a geometry of the AR engine (the engine itself can't be had): it draws nothing and
// keeps what is set on it, so the app and its tests can read it back.
package com.metaio.sdk.jni;

public class IGeometry
{
	static final int ANCHOR_RIGHT = 2;
	static final int ANCHOR_BOTTOM = 8;
	/**
	 * Bottom-right corner of the screen.
	 */
	public static final int ANCHOR_BR = ANCHOR_RIGHT | ANCHOR_BOTTOM;

	private final String source_file;
	private String name = "";
	private boolean visible = true;
	private boolean picking_enabled = true;
	private float scale = 1;
	private float transparency = 0;
	private int coordinate_system_id = 1;
	private int relative_to_screen = 0;
	private boolean movie_playing = false;
	private Vector3d translation = new Vector3d();
	private Rotation rotation = new Rotation();

	IGeometry(String source_file)
	{
		this.source_file = source_file;
	}

	public EGEOMETRY_TYPE getType()
	{
		return EGEOMETRY_TYPE.EGEOMETRY_TYPE_MODEL;
	}

	/**
	 * The file the geometry was created from.
	 */
	public String getSourceFile() { return source_file; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isPickingEnabled() { return picking_enabled; }
	public void setPickingEnabled(boolean enabled) { picking_enabled = enabled; }
	public float getScale() { return scale; }
	public void setScale(float scale) { this.scale = scale; }
	public float getTransparency() { return transparency; }
	public void setTransparency(float transparency) { this.transparency = transparency; }
	public int getCoordinateSystemID() { return coordinate_system_id; }
	public void setCoordinateSystemID(int id) { coordinate_system_id = id; }
	public Vector3d getTranslation() { return translation; }
	public void setTranslation(Vector3d translation) { this.translation = translation; }
	public Rotation getRotation() { return rotation; }
	public void setRotation(Rotation rotation) { this.rotation = rotation; }
	public int getRelativeToScreen() { return relative_to_screen; }
	public void setRelativeToScreen(int anchor) { relative_to_screen = anchor; }
	public boolean isMoviePlaying() { return movie_playing; }

	public void startMovieTexture(boolean loop)
	{
		movie_playing = true;
	}

	public void stopMovieTexture()
	{
		movie_playing = false;
	}
}
