// Replaces com.ortiz.touch.TouchImageView (library not served by any registry): an ImageView that
// zooms (pinch or setZoom) and pans (drag) its image through the image matrix. Zoom 1 fits the
// image into the view; the focus is the image point (0..1 on each axis) put at the view's centre.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private final Matrix matrix = new Matrix();
    private float zoom = 1f;
    private float focusX = .5f;
    private float focusY = .5f;
    // Placement of the image from the last update: translation and shown size in pixels.
    private float tx, ty, imageWidth, imageHeight;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (imageWidth == 0) {
                    return true;
                }
                // The pinch stops hard at 1 and 3. The library lets a pinch overshoot these limits
                // a little and then springs back.
                float newZoom = clamp(zoom * detector.getScaleFactor(), MIN_ZOOM, MAX_ZOOM);
                // The image point under the fingers stays under them.
                float px = (detector.getFocusX() - tx) / imageWidth;
                float py = (detector.getFocusY() - ty) / imageHeight;
                float newWidth = imageWidth * newZoom / zoom;
                float newHeight = imageHeight * newZoom / zoom;
                setZoom(newZoom, px + (getWidth() / 2f - detector.getFocusX()) / newWidth,
                        py + (getHeight() / 2f - detector.getFocusY()) / newHeight);
                return true;
            }
        });
        // Only single taps and drags are handled: unlike the library view, there is no double-tap
        // zoom and no fling momentum after a drag.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZoomed() && imageWidth > 0) {
                    setZoom(zoom, focusX + distanceX / imageWidth, focusY + distanceY / imageHeight);
                }
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return zoom != 1f;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    /**
     * Zooms to scale (kept within min and max) and puts the image point (focusX, focusY), each
     * 0..1, at the view's centre as far as the image edges allow.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        this.zoom = clamp(scale, MIN_ZOOM, MAX_ZOOM);
        // Steps like +0.2 then -0.2 leave float rounding; that still counts as not zoomed.
        if (Math.abs(zoom - 1f) < .001f) {
            zoom = 1f;
        }
        this.focusX = focusX;
        this.focusY = focusY;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // A zoomed image keeps horizontal drags (the pager does not page) until its edge shows.
        return direction > 0 ? tx + imageWidth > getWidth() + 1 : tx < -1;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // The constructor of ImageView may set a drawable before this class's fields exist.
        if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float scale = Math.min(viewWidth / drawable.getIntrinsicWidth(), viewHeight / drawable.getIntrinsicHeight()) * zoom;
        imageWidth = drawable.getIntrinsicWidth() * scale;
        imageHeight = drawable.getIntrinsicHeight() * scale;
        tx = translation(viewWidth / 2f - focusX * imageWidth, viewWidth, imageWidth);
        ty = translation(viewHeight / 2f - focusY * imageHeight, viewHeight, imageHeight);
        // The focus is what the view's centre really shows after the edges are kept in.
        focusX = (viewWidth / 2f - tx) / imageWidth;
        focusY = (viewHeight / 2f - ty) / imageHeight;
        matrix.setScale(scale, scale);
        matrix.postTranslate(tx, ty);
        setImageMatrix(matrix);
    }

    /**
     * A smaller image is centred; a larger one leaves no empty space at its edges.
     */
    private static float translation(float wanted, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f;
        }
        return clamp(wanted, viewSize - imageSize, 0);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
