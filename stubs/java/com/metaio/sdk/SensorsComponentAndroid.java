// Stand-in for the AR engine's sensors component (the engine itself can't be had): it reads gravity
// and the magnetic field from Android's sensors while a callback is registered and gives the heading.
package com.metaio.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.metaio.sdk.jni.LLACoordinate;

public class SensorsComponentAndroid implements SensorEventListener
{
	public interface Callback
	{
		void onGravitySensorChanged(float[] gravity);
		void onHeadingSensorChanged(float[] orientation);
		void onLocationSensorChanged(LLACoordinate location);
	}

	private SensorManager sensor_manager;
	private Callback callback = null;
	private float[] gravity = null;
	private float[] geomagnetic = null;
	private float heading = 0;

	public SensorsComponentAndroid(Context context)
	{
		sensor_manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * A callback starts the sensors; null stops them.
	 */
	public void registerCallback(Callback callback)
	{
		this.callback = callback;
		sensor_manager.unregisterListener(this);
		if (callback == null)
			return;
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
		{
			Sensor sensor = sensor_manager.getDefaultSensor(type);
			if (sensor != null)
				sensor_manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Degrees from north, 0 to 360, 0 until both sensors have reported.
	 */
	public float getHeading()
	{
		return heading;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			gravity = event.values.clone();
			if (callback != null)
				callback.onGravitySensorChanged(gravity);
		}
		else
			geomagnetic = event.values.clone();

		float[] r = new float[9];
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
		{
			float[] orientation = SensorManager.getOrientation(r, new float[3]);
			heading = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
			if (callback != null)
				callback.onHeadingSensorChanged(orientation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
