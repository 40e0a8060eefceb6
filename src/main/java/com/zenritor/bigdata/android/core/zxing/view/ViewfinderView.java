/*
 * Draws the scan overlay above the camera preview, reading the framing rect from CameraManager on
 * each draw. Each onDraw darkens the area around the frame, draws a 2 px border, moves a laser
 * line and paints the candidate points collected since the last draw. It then schedules the next
 * redraw of the frame area 50 ms later, so once drawn the view keeps animating itself. The decode
 * thread adds points through addPossibleResultPoint while the main thread draws and clears them,
 * and both lock the shared list.
 */
package com.zenritor.bigdata.android.core.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import unnamed.CameraManager;

/**
 * 扫码取景框：遮住框外区域，画出边框、扫描线和解码时找到的点
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 50L;
    private static final int MAX_RESULT_POINTS = 20;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int LASER_COLOR = 0xFF00CC00;
    private static final int POINT_COLOR = 0xC0FFBD21;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
    private int laserOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        int width = getWidth();
        int height = getHeight();

        paint.setColor(MASK_COLOR);
        // Four bands cover everything outside the frame: full-width bands above and below it, and
        // left and right strips beside it.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + 2, frame.bottom, paint);
        canvas.drawRect(frame.right - 2, frame.top, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - 2, frame.right, frame.bottom, paint);

        // The laser line moves down the frame and starts again at the top.
        laserOffset = (laserOffset + 5) % frame.height();
        paint.setColor(LASER_COLOR);
        // Example: a frame 400 px tall gives offsets 5, 10, … 395, then 0, each 50 ms apart.
        canvas.drawRect(frame.left + 4, frame.top + laserOffset, frame.right - 4, frame.top + laserOffset + 2, paint);

        // Points found in the last frames, drawn once and dropped.
        paint.setColor(POINT_COLOR);
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                // Point coordinates are taken as relative to the frame's top-left corner.
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0F, paint);
            }
            possibleResultPoints.clear();
        }

        // Only the frame area is redrawn, because the mask and border outside it do not change
        // between frames.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    public void drawViewfinder() {
        // Redraws the whole view; later frames come from the delayed redraw in onDraw.
        invalidate();
    }

    /**
     * Called from the decode thread.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            // At most 20 points wait between draws; any extra points are dropped until onDraw
            // clears the list.
            if (possibleResultPoints.size() < MAX_RESULT_POINTS) {
                possibleResultPoints.add(point);
            }
        }
    }
}
