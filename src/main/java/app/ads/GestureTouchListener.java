/*
 * Routes every touch event to a ScaleGestureDetector and then to the parent's swipe handling, so
 * one stream feeds both pinch and swipe. The parent's tap and double-tap callbacks, and the
 * detector's scale callback, reach overridable hooks.
 */
package app.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * SwipeGestureListener with pinch: each touch event feeds a ScaleGestureDetector too. Subclasses
 * override the empty hooks they need.
 */
public abstract class GestureTouchListener extends SwipeGestureListener {

    private final ScaleGestureDetector scaleDetector;

    public GestureTouchListener(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return GestureTouchListener.this.onScale(detector);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees the event first and its result is dropped, so only the parent's answer
        // is returned.
        scaleDetector.onTouchEvent(event);
        return super.onTouch(view, event);
    }

    @Override
    public void onTapUp() {
        onSingleTap();
    }

    @Override
    public void onDoubleTapped() {
        onDoubleTap();
    }

    public void onSingleTap() {
    }

    public void onDoubleTap() {
    }

    /**
     * Returning false, the default, leaves the event unhandled, so the detector keeps accumulating
     * the scale until a subclass returns true.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }
}
