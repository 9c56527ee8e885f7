/*
 * Scales a single view in response to pinch and double-tap gestures. The constructor registers the
 * listener as the view's touch listener, and each event then goes to a scale detector and a tap
 * detector. Both paths multiply one shared zoom factor, clamp it to between 0.7 and 3.0, and apply
 * it to the view's X and Y scale. The other gesture callbacks leave the view unchanged.
 */
package com.cydarix.angels_sk.view;

import android.app.Activity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomScrollLayoutListener
        extends ScaleGestureDetector.SimpleOnScaleGestureListener
        implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private ScaleGestureDetector mScaleDetector;
    private GestureDetectorCompat mDoubleTapDetector;
    /**
     * Running scale factor that starts at 1.0; each gesture multiplies it, so a pinch factor of
     * 1.5 from 1.0 gives 1.5.
     */
    private float zoom;
    private View view;

    public ZoomScrollLayoutListener(Activity activity, View view) {
        this.view = view;
        zoom = 1.0f;
        this.view.setOnTouchListener(this);
        mScaleDetector = new ScaleGestureDetector(activity, this);
        mDoubleTapDetector = new GestureDetectorCompat(activity, this);
        mDoubleTapDetector.setOnDoubleTapListener(this);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoom *= detector.getScaleFactor();
        // Clamping keeps the zoom within 0.7 to 3.0; for example, 2.5 times 1.5 is 3.75, which is
        // stored as 3.0.
        zoom = Math.max(0.7f, Math.min(zoom, 3.0f));
        view.setScaleX(zoom);
        view.setScaleY(zoom);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Placing the pivot at the fingers' focus point makes the content grow around the pinch
        // rather than around the view's default pivot.
        view.setPivotX(detector.getFocusX());
        view.setPivotY(detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        view.setPivotX(detector.getFocusX());
        view.setPivotY(detector.getFocusY());
        view.setScaleX(zoom);
        view.setScaleY(zoom);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event reaches both detectors, and the touch counts as handled if either detector
        // used it.
        boolean handled = mScaleDetector.onTouchEvent(event);
        // The double-tap detector needs the touch events too, otherwise onDoubleTap never fires
        handled = mDoubleTapDetector.onTouchEvent(event) || handled;
        return handled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        view.setPivotX(e.getX());
        view.setPivotY(e.getY());
        // Doubling 1.0 gives 2.0, and doubling 2.0 gives 4.0, which is clamped to 3.0; at 3.0,
        // further double taps change nothing.
        zoom *= 2.0f;
        zoom = Math.max(0.7f, Math.min(zoom, 3.0f));
        view.setScaleX(zoom);
        view.setScaleY(zoom);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down lets the view go on receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

}
