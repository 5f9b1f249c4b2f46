/*
 * Turns raw touch events on a view into tap, double-tap, long-press and four-direction swipe
 * callbacks. onTouch hands each event to a GestureDetector whose private handler calls overridable
 * hooks, each empty by default, so a subclass overrides only the gestures it needs.
 */
package app.ads;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public SwipeGestureListener (Context context){
        gestureDetector = new GestureDetector(context, new GestureHandler());
    } //end SwipeGestureListener

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Because onDown returns true, the down event is reported consumed and the view keeps
        // receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    } //end onTouch

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        } //end onDown

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Distances are in pixels from the gesture's first event to the fling's last; the
                // larger absolute axis decides the direction, and a tie counts as vertical.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Example: diffX 150, diffY 40 and velocityX 300 pass both thresholds and,
                    // being positive, give a right swipe; diffX 80 would be ignored.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPressed();
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTapUp();
            // onSingleTapUp also fires on the first tap of a double tap, so onTapUp can run before
            // onDoubleTapped in one gesture.
            return super.onSingleTapUp(e);
        }

    } //end GestureHandler

    public void onTapUp() {
    }

    public void onDoubleTapped() {
    }

    public void onLongPressed() {
    }

    /**
     * Minimum distance in pixels and minimum speed in pixels per second along the dominant axis.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

} //end SwipeGestureListener
