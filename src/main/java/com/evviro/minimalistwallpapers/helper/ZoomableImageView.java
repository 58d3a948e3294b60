/*
 * Scales the view itself, through setScaleX and setScaleY, as a pinch goes on, and keeps the zoom
 * between 1 and 4. Every touch event goes to the ScaleGestureDetector first. Once a second finger
 * is down, the view sends a cancel to the default handling and consumes the rest of the gesture,
 * so a pinch never ends as a click.
 */
package com.evviro.minimalistwallpapers.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view that a two-finger pinch zooms; a one-finger tap still reaches its click listener. */
public class ZoomableImageView extends AppCompatImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private ScaleGestureDetector scaleDetector;
    private float zoom = MIN_ZOOM;
    private boolean pinching;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the running zoom by this step's factor and clamps the result: at a
                // zoom of 3, a factor of 1.5 gives 4.5, which is held at 4.
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts out as a possible tap.
            pinching = false;
        }
        if (!pinching && event.getPointerCount() > 1) {
            // A second finger turns the gesture into a pinch, so the pending tap is cancelled.
            pinching = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        // While pinching, this returns true and the event never reaches the default handling.
        return pinching || super.onTouchEvent(event);
    }
}
