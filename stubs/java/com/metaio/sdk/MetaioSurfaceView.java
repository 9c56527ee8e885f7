// Stand-in for the AR engine's camera surface (the engine and the camera can't be had): it shows
// nothing; its renderer is told when the surface is created and resized and, while the surface is
// resumed, gets a frame every FRAME_MILLIS. Queued events and frames run in order on the main thread.
package com.metaio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MetaioSurfaceView extends View
{
	public interface Renderer
	{
		void onSurfaceCreated();
		void onSurfaceChanged(int width, int height);
		void onDrawFrame();
	}

	public static final long FRAME_MILLIS = 40;

	private final Renderer renderer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean created = false;
	private boolean resumed = false;

	private final Runnable frame = new Runnable()
	{
		@Override
		public void run()
		{
			renderer.onDrawFrame();
			handler.postDelayed(this, FRAME_MILLIS);
		}
	};

	public MetaioSurfaceView(Context context, Renderer renderer)
	{
		super(context);
		this.renderer = renderer;
	}

	public void queueEvent(Runnable event)
	{
		handler.post(event);
	}

	public void onResume()
	{
		if (!resumed)
			handler.postDelayed(frame, FRAME_MILLIS);
		resumed = true;
	}

	public void onPause()
	{
		resumed = false;
		handler.removeCallbacks(frame);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!created)
			queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					renderer.onSurfaceCreated();
				}
			});
		created = true;
	}

	@Override
	protected void onSizeChanged(int width, int height, int old_width, int old_height)
	{
		super.onSizeChanged(width, height, old_width, old_height);
		renderer.onSurfaceChanged(width, height);
	}
}
