/*
 * Shows a drawable through an image matrix that the user can pinch, double-tap and drag. Whenever
 * the drawable or the view size changes, fitImage resets the matrix to fit the view and records
 * that scale as fitScale. Each gesture then post-multiplies the same matrix. applyMatrix then
 * shifts it so the picture stays centred, or stays against the view's edges when larger. Pinches
 * clamp the zoom between fitScale and four times fitScale.
 */
package com.zenritor.bigdata.android.app.widget;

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
 * 可缩放的图片：双指缩放、双击放大/还原、放大后拖动
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_SCALE = 4.0F;

    private Matrix matrix;
    /**
     * The scale at which the whole drawable just fits; this is the lower zoom bound.
     */
    private float fitScale = 1.0F;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        // The MATRIX scale type makes the view draw with the matrix set below instead of doing its
        // own fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Example: fitScale 0.5, scale 1.8 and factor 1.2 give 2.16, clamped to 2.0, so
                // the matrix is scaled by 2.0 / 1.8 about the fingers' focus point.
                float target = Math.max(fitScale, Math.min(fitScale * MAX_SCALE, scale * detector.getScaleFactor()));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1% margin absorbs float error, so a picture at fit scale counts as not
                // zoomed. A zoomed picture goes back to fit. Otherwise it is doubled at the tap
                // point, to at most 2.02 times fitScale, which is inside the upper bound.
                if (getScale() > fitScale * 1.01F) {
                    fitImage();
                } else {
                    matrix.postScale(2.0F, 2.0F, e.getX(), e.getY());
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the old position minus the new one, so they are
                // negated to move the picture with the finger. applyMatrix then undoes any move
                // past the edges.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The gesture detector is skipped during a pinch, so two fingers do not also count as a
        // drag or a double tap.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the view receiving the rest of each gesture.
        return true;
    }

    /**
     * Shows the whole picture centred in the view. The super constructor may set a drawable
     * before matrix exists.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // Example: a 1000 × 800 view and a 500 × 500 drawable give fitScale min(2, 1.6) = 1.6,
        // which makes an 800 × 800 picture shifted by (100, 0).
        fitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
        setImageMatrix(matrix);
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The X scale alone stands for the zoom, because every scale applied here is equal on both
        // axes and nothing rotates.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the picture centred where it is smaller than the view, and its edges on the view's
     * edges where it is larger.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // rect now holds the picture's bounds in view coordinates.
        matrix.mapRect(rect);
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        // Example with size 1000: a picture from 200 to 700 fits, so it moves by 50 to sit centred
        // from 250 to 750. One from 100 to 1300 moves by -100 to start at 0. One from -500 to 800
        // moves by 200 to end at 1000.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
