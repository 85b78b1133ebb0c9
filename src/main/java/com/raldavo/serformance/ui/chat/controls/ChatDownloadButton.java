package com.raldavo.serformance.ui.chat.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.terr.ChatFacade;

/**
 * Round button of a file message. It draws the file's transfer state on every redraw: an arrow
 * while the file is not on the device, a document once it is, and while a transfer runs a
 * progress arc of transferred bytes over the file size with a cross to cancel.
 */
public class ChatDownloadButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF oval = new RectF();
    private ChatMessage message;

    public ChatDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(DisplayUtils.dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setFile(ChatMessage message) {
        this.message = message;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (message == null)
            return;

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2 - paint.getStrokeWidth();
        float arm = radius / 2.5f;
        int color = getResources().getColor(R.color.chat_file_border);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius, paint);

        int state = ChatFacade.getInstance().getFileState(message.id);
        path.reset();
        if (state >= 0) {
            // A negative state is idle; anything else is the number of bytes transferred.
            float sweep = message.fileSize > 0 ? 360f * Math.min(state, message.fileSize) / message.fileSize : 0;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setColor(getResources().getColor(R.color.chat_friend_time));
            canvas.drawArc(oval, -90, sweep, false, paint);
            path.moveTo(cx - arm, cy - arm);
            path.lineTo(cx + arm, cy + arm);
            path.moveTo(cx + arm, cy - arm);
            path.lineTo(cx - arm, cy + arm);
        } else if (message.isDownloaded(getContext())) {
            path.moveTo(cx - arm * 0.8f, cy - arm);
            path.lineTo(cx + arm * 0.3f, cy - arm);
            path.lineTo(cx + arm * 0.8f, cy - arm * 0.5f);
            path.lineTo(cx + arm * 0.8f, cy + arm);
            path.lineTo(cx - arm * 0.8f, cy + arm);
            path.close();
        } else {
            path.moveTo(cx, cy - arm);
            path.lineTo(cx, cy + arm);
            path.moveTo(cx - arm * 0.7f, cy + arm * 0.3f);
            path.lineTo(cx, cy + arm);
            path.lineTo(cx + arm * 0.7f, cy + arm * 0.3f);
        }
        paint.setColor(getResources().getColor(R.color.chat_friend_time));
        canvas.drawPath(path, paint);
    }
}
