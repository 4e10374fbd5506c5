/*
 * Shows a picture through an image matrix. The matrix is refitted to the view whenever the
 * drawable or the view size changes, and is then zoomed and moved by gestures. Every touch goes to
 * a pinch detector and a tap-and-drag detector, and each of them ends in zoomBy or a translation,
 * after which keepInside pulls the picture back over the view. The field scale holds the zoom
 * relative to the fitted picture, where 1 means fitted. That shared state decides whether drags
 * move the picture and whether the parent may take the gesture.
 */
package com.dalvevio.PicMessages.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The full-screen picture: fitted to the view, zoomed by pinching (1 to 4 times) or by a double
 * tap, and moved by dragging while zoomed. A single tap is a click.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Zoom relative to the fitted picture, not the matrix's own scale; fitImage resets it to 1 and
     * zoomBy keeps it within 1 to MAX_SCALE.
     */
    private float scale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report taps, double
                // taps and scrolls for this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only once no second tap can follow, so a double tap never also counts
                // as a click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom. When zoomed, the factor 1/scale brings scale to 1, which
                // refits the picture. When fitted, the factor is 2, so scale goes from 1 to 2
                // around the tap point.
                zoomBy(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a zoomed picture moves; returning false while fitted leaves the scroll
                // unhandled.
                if (scale > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return scale > 1f;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable always starts fitted, and any zoom is dropped.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The width is 0 until layout, so a drawable set earlier is fitted here once the size is
        // known.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so the pinch detector keeps tracking while the other
        // handles a drag.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the picture keeps the gesture, so a pager around it does not swipe.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        scale = 1f;
        // There is nothing to fit without a drawable, before layout, or with no intrinsic width;
        // the matrix is then left as it was, although scale is already reset.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        // CENTER keeps the aspect ratio and centres the picture: a 200x100 picture in a 400x400
        // view becomes 400x200, with 100 spare above and below.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the zoom: at scale 3 a pinch factor of 2 gives 4, not 6. Any result of 1 or less
        // snaps back to the fitted picture.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (target == 1f) {
            fitImage();
            return;
        }
        // Scales by the ratio of the new zoom to the old one, about the focus point, so the spot
        // under the fingers stays put; going from 2 to 4 posts a factor of 2.
        matrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        keepInside();
    }

    /**
     * Moves the picture back so that no empty border shows where the picture is larger than the
     * view, and centres it where it is smaller.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        // Maps the picture's bounds through the current matrix, then corrects both axes in one
        // translation.
        matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            // The picture fits on this axis, so it is centred: a 200-wide picture starting at 50
            // in a 400-wide view moves by (400-200)/2-50 = 50.
            return (size - (end - start)) / 2 - start;
        }
        // The picture is larger than the view and leaves a gap at the start, so it moves back to
        // 0.
        if (start > 0) {
            return -start;
        }
        // A gap at the end: an edge at 700 in an 800 view shifts by 100. Otherwise the picture
        // already covers the view.
        return end < size ? size - end : 0;
    }
}
