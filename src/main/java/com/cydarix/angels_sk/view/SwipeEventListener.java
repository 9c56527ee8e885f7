/*
 * Detects swipes on a view from the touch-down and touch-up points and slides the view sideways.
 * starting_point controls the horizontal swipes. A right-to-left swipe moves the view to -50
 * unless the point is "dx", and a left-to-right swipe moves it back to 0 unless it is "sx". Either
 * move clears the point, so after that both directions act. Vertical swipes are only logged.
 */
package com.cydarix.angels_sk.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeEventListener implements View.OnTouchListener{
	
	private float downX, downY, upX, upY;
	/**
	 * Minimum travel along an axis, in pixels, for a swipe to count. A move of exactly 20 does not
	 * count.
	 */
	static final int MIN_DISTANCE = 20;
	static final String logTag = "ANGELS";
	private String starting_point;
	
	public SwipeEventListener(String sp){
		this.starting_point=sp;
		
	}
	
    public void onRightToLeftSwipe(View v){
    	
    	Log.i(logTag, "RightToLeftSwipe!");
    	
    	if(!starting_point.equals("dx")){
    		//is a closing action
        	starting_point="";
        	v.setTranslationX(-50);
    	}
    	
    }

    public void onLeftToRightSwipe(View v){
        Log.i(logTag, "LeftToRightSwipe!");
        if(!starting_point.equals("sx")){
        	//is a closing action
    		starting_point="";
        	v.setTranslationX(0);
    	}
        
    }

    public void onTopToBottomSwipe(View v){
        Log.i(logTag, "onTopToBottomSwipe!");
    }

    public void onBottomToTopSwipe(View v){
        Log.i(logTag, "onBottomToTopSwipe!");
    }

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		boolean consumed=false;
		
	    switch(event.getAction()){
	    
        case MotionEvent.ACTION_DOWN: {
            downX = event.getX();
            downY = event.getY();
          
            // Consuming the down event keeps the view receiving the rest of the gesture, including
            // ACTION_UP.
            consumed=true;
            break;
        }
        case MotionEvent.ACTION_UP: {
        	
            consumed=true;

            upX = event.getX();
            upY = event.getY();

            // Deltas are down minus up, so a negative deltaX means the finger moved right. For
            // example, down at 100 and up at 160 gives -60, a left-to-right swipe.
            float deltaX = downX - upX;
            float deltaY = downY - upY;

            // swipe horizontal?
            if(Math.abs(deltaX) > MIN_DISTANCE){
            // left or right
	            
            	if(deltaX < 0) { 
	            	this.onLeftToRightSwipe(v); 
	            	consumed=true;
	            	// The break leaves the switch, so a swipe long enough horizontally never
	            	// reaches the vertical check. A diagonal swipe counts as horizontal.
	            	break; 
            	}
	            
            	if(deltaX > 0) { 
	                this.onRightToLeftSwipe(v); 
	                consumed=true;
	                break; 
            	}
            }
	        else {
	            Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
   	        }

            // swipe vertical?
            if(Math.abs(deltaY) > MIN_DISTANCE){
                // top or down
                if(deltaY < 0) { 
                	this.onTopToBottomSwipe(v); 
                	consumed=true;
                	break; 
                }
                
                if(deltaY > 0) { 
                	this.onBottomToTopSwipe(v);
                	consumed=true;
                	break; 
                }
            }
	        else {
	            Log.i(logTag, "Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
   	        }
    
      }
    }
	    
      // True for down and up events, false for every other action such as move.
      return consumed;
      
	}
}
