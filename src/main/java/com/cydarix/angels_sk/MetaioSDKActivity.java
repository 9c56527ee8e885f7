package com.cydarix.angels_sk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.metaio.sdk.MetaioSurfaceView;
import com.metaio.sdk.SensorsComponentAndroid;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.IMetaioSDKAndroid;
import com.metaio.sdk.jni.IMetaioSDKCallback;

/**
 * Hosts the Metaio SDK: the camera surface with the GUI layout laid over it. The SDK exists right
 * after onCreate, the GUI after onStart; loadContent runs once the surface is ready, onDrawFrame on
 * every rendered frame, onGeometryTouched when a touch on the surface picks a geometry.
 */
public abstract class MetaioSDKActivity extends Activity implements MetaioSurfaceView.Renderer
{
	protected IMetaioSDKAndroid metaioSDK;
	protected SensorsComponentAndroid mSensors;
	private MetaioSurfaceView mSurfaceView;
	
	protected abstract int getGUILayout();
	protected abstract void loadContent();
	protected abstract void onGeometryTouched(IGeometry geometry);
	protected abstract IMetaioSDKCallback getMetaioSDKCallbackHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		metaioSDK = new IMetaioSDKAndroid();
		metaioSDK.registerCallback(getMetaioSDKCallbackHandler());
		mSensors = new SensorsComponentAndroid(getApplicationContext());
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (mSurfaceView == null)
		{
			mSurfaceView = new MetaioSurfaceView(this, this);
			mSurfaceView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						IGeometry geometry = metaioSDK.getGeometryFromViewportCoordinates((int) event.getX(), (int) event.getY());
						if (geometry != null)
							onGeometryTouched(geometry);
					}
					return true;
				}
			});
			setContentView(mSurfaceView);
			// the GUI is laid over the camera surface
			addContentView(getLayoutInflater().inflate(getGUILayout(), null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mSurfaceView.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mSurfaceView.onPause();
	}
	
	@Override
	public void onSurfaceCreated()
	{
		loadContent();
	}
	
	@Override
	public void onSurfaceChanged(int width, int height)
	{
		metaioSDK.resizeRenderer(width, height);
	}
	
	/**
	 * The SDK draws the camera image and the geometries; subclasses add their per-frame work.
	 */
	@Override
	public void onDrawFrame()
	{}
	
	public IMetaioSDKAndroid getSDK()
	{
		return metaioSDK;
	}
	
	public MetaioSurfaceView getSurface()
	{
		return mSurfaceView;
	}
	
	public SensorsComponentAndroid getSensors()
	{
		return mSensors;
	}
}
