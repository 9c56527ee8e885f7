// Stand-in for the AR engine (the engine itself can't be had): it renders and tracks nothing. It keeps
// the geometries it loads and the tracking configuration, reports the QR code held before its
// stand-in camera, and picks a radar where it stands on the screen. It asks for no licence key.
package com.metaio.sdk.jni;

import java.io.File;
import java.util.Vector;

public class IMetaioSDKAndroid
{
	private static String code_before_camera = null;

	private String tracking_configuration = "";
	private Vector<IGeometry> geometries = new Vector<IGeometry>();
	private int screen_width = 0, screen_height = 0;

	/**
	 * Holds a QR code with this text before the stand-in camera; null takes it away.
	 */
	public static void holdBeforeCamera(String qr_code_text)
	{
		code_before_camera = qr_code_text;
	}

	/**
	 * The stand-in sends no callbacks.
	 */
	public void registerCallback(IMetaioSDKCallback callback)
	{
	}

	/**
	 * "QRCODE" reads QR codes; any other value names a tracking configuration file.
	 */
	public boolean setTrackingConfiguration(String configuration)
	{
		tracking_configuration = configuration;
		return configuration.equals("QRCODE") || new File(configuration).isFile();
	}

	public String getTrackingConfiguration()
	{
		return tracking_configuration;
	}

	/**
	 * Under "QRCODE", one value with the text of the code held before the camera, or none.
	 */
	public TrackingValuesVector getTrackingValues()
	{
		TrackingValuesVector values = new TrackingValuesVector();
		String code = code_before_camera;
		if (tracking_configuration.equals("QRCODE") && code != null)
			values.add(new TrackingValues(code));
		return values;
	}

	/**
	 * A model, an image or a movie loads as a geometry when its file exists, else null.
	 */
	public IGeometry createGeometry(String file_path)
	{
		if (file_path == null || !new File(file_path).isFile())
			return null;
		IGeometry geometry = new IGeometry(file_path);
		geometries.add(geometry);
		return geometry;
	}

	public IGeometry createGeometryFromImage(String image_path)
	{
		return createGeometry(image_path);
	}

	public IGeometry createGeometryFromMovie(String movie_path)
	{
		return createGeometry(movie_path);
	}

	public IRadar createRadar()
	{
		IRadar radar = new IRadar();
		geometries.add(radar);
		return radar;
	}

	public void unloadGeometry(IGeometry geometry)
	{
		geometries.remove(geometry);
	}

	/**
	 * The geometries loaded and not unloaded.
	 */
	public Vector<IGeometry> getGeometries()
	{
		return geometries;
	}

	/**
	 * The stand-in renders nothing, so it has no planes to clip at.
	 */
	public void setRendererClippingPlaneLimits(float near, float far)
	{
	}

	public void resizeRenderer(int width, int height)
	{
		screen_width = width;
		screen_height = height;
	}

	/**
	 * The visible, pickable radar under the screen point, or null.
	 */
	public IGeometry getGeometryFromViewportCoordinates(int x, int y)
	{
		for (IGeometry geometry : geometries)
			if (geometry instanceof IRadar && geometry.isVisible() && geometry.isPickingEnabled()
					&& ((IRadar) geometry).contains(x, y, screen_width, screen_height))
				return geometry;
		return null;
	}
}
