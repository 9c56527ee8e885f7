/*
 * Adds pinch-to-zoom to one view. The constructor makes this object the view's touch listener, and
 * every touch goes to a scale gesture detector that calls back here. The zoom factor starts at 1.0
 * and carries over from one pinch to the next.
 */
package com.cydarix.angels_sk.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class NavigableLayoutListener extends ScaleGestureDetector.SimpleOnScaleGestureListener implements View.OnTouchListener{

		private ScaleGestureDetector mScaleDetector;
		private View view;
	    private float zoom;

	    public NavigableLayoutListener(Activity activity, View target_view) {
	    					
	    	view = target_view;    	
	    	zoom  = (float) 1.0;
			view.setOnTouchListener(this);
	    		    	
	    	mScaleDetector = new ScaleGestureDetector(activity, this);
	    }

	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	    	
	        // The detector's factor is relative to the previous scale event, so multiplying makes
	        // the zoom cumulative. The result is then clamped: 2.5 × 1.4 = 3.5 becomes 3.0, and
	        // 0.8 × 0.8 = 0.64 becomes 0.7.
	        zoom *= detector.getScaleFactor();

	        // Don't let the object get too small or too large.
	        zoom = Math.max((float)0.7, Math.min(zoom, (float)3.0));
	        
	        view.setScaleX(zoom);
	        view.setScaleY(zoom);
	        
	        return true;
	   
	    }
	    
	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
	        
	    	// Returning true lets the detector go on with the gesture and deliver onScale calls.
	    	return true;
	    }

	    @Override
	    public void onScaleEnd(ScaleGestureDetector detector) {
	    	
	    	view.setScaleX(zoom);
	        view.setScaleY(zoom);
	        
	    }
	    
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// The detector's result tells Android whether this touch was consumed.
			return mScaleDetector.onTouchEvent(event);
			
		}
	
}
