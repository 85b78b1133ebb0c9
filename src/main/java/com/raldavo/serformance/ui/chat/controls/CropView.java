/*
 * layoutImage fits the bitmap into the padded area at the largest scale that keeps its
 * proportions, centres it as imageRect, and starts cropRect as the largest centred square; it runs
 * for each new source and each size change. Touches go both to a ScaleGestureDetector and to a
 * one-finger drag, and both end in placeCrop, which clamps the frame's side and centre. getResult
 * maps cropRect back to source pixels through imageRect's offset and the shared scale. The frame
 * lives in view coordinates and is reset whenever the layout runs.
 */
package com.raldavo.serformance.ui.chat.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;

/**
 * Shows an image fitted into the view with a square crop frame over it. One finger moves the
 * frame, two fingers resize it; the frame always stays inside the image.
 */
public class CropView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap source;
    /**
     * Screen pixels per source pixel, set by layoutImage and divided out again in getResult.
     */
    private float scale = 1;
    /**
     * Last touch position, used to turn each move into a delta.
     */
    private float lastX;
    private float lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * A null image clears the view.
     */
    public void setSource(Bitmap image) {
        source = image;
        layoutImage();
        invalidate();
    }

    /**
     * The part of the image under the frame, in the image's own pixels, or null without an image.
     */
    public Bitmap getResult() {
        // Before the view has been measured, cropRect is empty and the whole source is returned
        // unchanged.
        if (source == null || cropRect.isEmpty())
            return source;

        // For example, with imageRect.left 20, scale 0.4 and cropRect.left 120, x is (120 - 20) /
        // 0.4 = 250. Each clamp keeps the rectangle inside the bitmap and at least one pixel wide,
        // so rounding cannot overflow it.
        int x = clamp(Math.round((cropRect.left - imageRect.left) / scale), 0, source.getWidth() - 1);
        int y = clamp(Math.round((cropRect.top - imageRect.top) / scale), 0, source.getHeight() - 1);
        int w = clamp(Math.round(cropRect.width() / scale), 1, source.getWidth() - x);
        int h = clamp(Math.round(cropRect.height() / scale), 1, source.getHeight() - y);
        return Bitmap.createBitmap(source, x, y, w, h);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void layoutImage() {
        // Clearing both rectangles first means a layout that cannot run leaves them empty, which
        // onDraw and getResult treat as nothing laid out.
        imageRect.setEmpty();
        cropRect.setEmpty();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (source == null || width <= 0 || height <= 0)
            return;

        // For example, a 1000x500 bitmap in a 400x400 area gives scale min(0.4, 0.8) = 0.4, an
        // image of 400x200 offset 100 px from the top, and a starting frame 200 px square.
        scale = Math.min(width / (float) source.getWidth(), height / (float) source.getHeight());
        float w = source.getWidth() * scale;
        float h = source.getHeight() * scale;
        float left = getPaddingLeft() + (width - w) / 2;
        float top = getPaddingTop() + (height - h) / 2;
        imageRect.set(left, top, left + w, top + h);

        float side = Math.min(w, h);
        cropRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
    }

    /**
     * Moves the frame by dx, dy and resizes it around its centre to side, then pushes it back
     * inside the image.
     */
    private void placeCrop(float dx, float dy, float side) {
        float max = Math.min(imageRect.width(), imageRect.height());
        // The side is kept between 48 dp, or the image's shorter side if that is smaller, and the
        // shorter side. With a shorter side of 200 px and 48 dp as 144 px, a request of 300
        // becomes 200 and a request of 100 becomes 144.
        side = Math.max(Math.min(side, max), Math.min(max, DisplayUtils.dpToPx(48)));
        float cx = cropRect.centerX() + dx;
        float cy = cropRect.centerY() + dy;
        // The centre is clamped after the side is fixed, so a resize near an edge shifts the frame
        // back inside the image.
        cx = Math.max(imageRect.left + side / 2, Math.min(imageRect.right - side / 2, cx));
        cy = Math.max(imageRect.top + side / 2, Math.min(imageRect.bottom - side / 2, cy));
        cropRect.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (source == null || imageRect.isEmpty())
            return;

        canvas.drawBitmap(source, null, imageRect, paint);

        paint.setStyle(Paint.Style.FILL);
        // Semi-transparent black that dims the image outside the frame.
        paint.setColor(0x99000000);
        // Above, below, left and right strips cover the image outside the frame without
        // overlapping, so the dimming is even.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, paint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dpToPx(1));
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(cropRect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no image the touch is not consumed and passes on to other views.
        if (source == null)
            return false;

        // The detector sees every event before the switch, so isInProgress below already reflects
        // this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag moves the frame only with one finger and no scale running. The last
                // position is updated anyway, so the frame does not jump when dragging resumes.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    placeCrop(event.getX() - lastX, event.getY() - lastY, cropRect.width());
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down carries on moving the frame.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        // Every touch is consumed once an image is set.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The frame is resized around its current centre; for example, a width of 200 with factor
        // 1.1 requests 220, which placeCrop may then clamp.
        placeCrop(0, 0, cropRect.width() * detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true accepts the gesture, so the detector goes on to call onScale.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
