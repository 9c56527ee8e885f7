/*
 * Owns a magnetic field listener that registerSensors attaches to the system SensorManager at
 * normal delay and unregisterSensors detaches. The listener reads capture_accuracy, which
 * setStartAccuracy switches on and unregisterSensors switches off.
 */
package com.cydarix.angels_sk.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassReadingSensorManager 
{    
	private SensorManager sMan;
	private SensorEventListener magnetListener;
	private Activity activity;
	private boolean capture_accuracy;
	
	
	public CompassReadingSensorManager(Activity act) 
    {
		this.capture_accuracy = false;
		this.activity = act;
    	sMan = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		magnetListener = new SensorEventListener() 
    	{
    		public void onAccuracyChanged(Sensor sensor, int accuracy) 
    		{
    			// capture_accuracy is written from the caller's thread and read in this callback.
    			if(capture_accuracy)
    			{
    				
    			}
    		}
    		public void onSensorChanged(SensorEvent event)
    		{}
    	};
    }
	
	
	public void setStartAccuracy(boolean start)
	{
		this.capture_accuracy = start;
	}
    public void registerSensors()
    {
    	Sensor magnetField = sMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Removing the listener first means repeated calls leave one registration rather than
		// several.
		sMan.unregisterListener(magnetListener);
		sMan.registerListener(magnetListener,magnetField,SensorManager.SENSOR_DELAY_NORMAL);
    }
    public void unregisterSensors()
    {
    	// Cleared on unregister, so a later registerSensors starts with capture off until
    	// setStartAccuracy(true) is called again.
    	this.capture_accuracy = false;
    	sMan.unregisterListener(magnetListener);	
    }
}
