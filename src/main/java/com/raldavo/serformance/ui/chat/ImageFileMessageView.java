/*
 * Variant of the file row that draws an image attachment as a rounded preview sized to the image.
 * It inflates its own layout, aligns the image container in place of the base container, and
 * replaces the base preview with a PreviewDrawable. That drawable layers a stretched thumbnail,
 * the fitted full image and a border. The last thumbnail seen is kept per attachment id, so a
 * later attachment object without a thumbnail still shows one. setupSize caps the preview width at
 * 70% of the parent and limits the file text to the preview's width.
 */
package com.raldavo.serformance.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.terr.ChatFacade;

public class ImageFileMessageView extends FileMessageView {
    /**
     * Shared 1x1 alpha bitmap, created by the first instance, that PreviewDrawable draws in place
     * of a missing thumbnail or image.
     */
    private static Bitmap placeholderBitmap;

    private PreviewDrawable previewDrawable = null;
    /**
     * Upper bound in pixels for the preview width; it stays 64 until setupSize derives it from the
     * parent.
     */
    private int maxPreviewWidth = 64;

    private TextView fileText;
    private View imageContainer;

    /**
     * Thumbnail remembered for the attachment id in lastImageId; it is cleared on detach.
     */
    private Bitmap lastBitmap = null;
    private long lastImageId = 0;

    public ImageFileMessageView(Context context) {
        super(context);
        if (placeholderBitmap == null)
            placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    }

    @Override
    public void setMessage(ChatMessage m, ChatMessage prevM, ChatDialog c) {
        super.setMessage(m, prevM, c);

        if (fileText != null) {
            // The mark icon is shown as the right-hand drawable of the file text, where 0 means
            // none.
            int icon = getMarkIcon(m, c);
            fileText.setCompoundDrawablesWithIntrinsicBounds(0,0,icon, 0);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void updateAlignment(ChatMessage message, boolean animate) {
        final ChatFacade chatFacade = ChatFacade.getInstance();
        final Resources resources = getResources();
        // Same alignment rule as the base class, applied to the image container.
        if ((imageContainer == null) || (resources == null) || (message == null))
            return;

        final boolean isMine = (message.author == chatFacade.getCurrentUserId());
        final int gravity;
        if (isMine)
            gravity = Gravity.RIGHT;
        else
            gravity = Gravity.LEFT;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
        params.gravity = gravity;
        imageContainer.setLayoutParams(params);
    }

    @Override
    public void onEvent(int event, int arg, Object payload) {
        super.onEvent(event, arg, payload);
        if (event == 17) {
            refreshPreview();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        lastBitmap = null;
    }

    @Override
    protected void inflateLayout(Context context) {
        inflate(context, R.layout.record_image_view, this);
        fileText = findViewById(R.id.message_outer_file);
        imageContainer = findViewById(R.id.container);
    }

    @Override
    protected void setPreview(ImageView imageView, ChatFacade.ChatAttachment attachment) {
        if (attachment == null)
            return;

        // A thumbnail on the attachment is remembered. An attachment with the same id that arrives
        // without one gets the remembered bitmap written back into it.
        if (attachment.thumbnail != null) {
            lastBitmap = attachment.thumbnail;
            lastImageId = attachment.id;
        } else if (lastImageId == attachment.id)
            attachment.thumbnail = lastBitmap;

        // A new drawable is built each time and kept in previewDrawable so that setupSize can read
        // its width.
        if (attachment.getBitmap() != null)
            imageView.setImageDrawable(previewDrawable = new PreviewDrawable(attachment, getResources().getColor(R.color.chat_file_border)));
    }

    @Override
    public void setupSize(ViewGroup parent) {
        // E.g. a 1000px parent gives 700; refreshPreview then rebuilds the drawable against this
        // bound.
        maxPreviewWidth = (int) (parent.getWidth() * 0.7);
        refreshPreview();

        // Without a preview the width of the file text is not limited.
        int minWidth = (previewDrawable != null) ? previewDrawable.getIntrinsicWidth() : Integer.MAX_VALUE;
        fileText.setMaxWidth(minWidth);
    }

    private class PreviewDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final Shader thumbShader;
        private final Shader imageShader;
        private final Matrix thumbMatrix = new Matrix();
        private final Matrix imageMatrix = new Matrix();
        private final RectF bounds = new RectF();
        private final Bitmap thumbBitmap;
        private final Bitmap imageBitmap;
        private final int borderColor;
        private final int minSize;

        public PreviewDrawable(ChatFacade.ChatAttachment attachment, int borderColor) {
            Bitmap image = attachment.getBitmap();
            Bitmap thumbnail = attachment.thumbnail;
            this.thumbBitmap = (thumbnail != null) ? thumbnail : placeholderBitmap;
            this.imageBitmap = (image != null) ? image : placeholderBitmap;
            // progress replaces the 128dp default width in getWidthScale whenever it is larger.
            this.minSize = attachment.progress;

            paint.setAntiAlias(true);
            thumbShader = new BitmapShader(thumbBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imageShader = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.borderColor = borderColor;
        }

        /**
         * Takes the larger of the width and height scales, so the image reaches at least the
         * default width and the default height, then shrinks it to maxPreviewWidth. E.g. with
         * 128dp as 128px and 148dp as 148px, a 256x74 image has scales 0.5 and 2, so 2, a scaled
         * width of 512. With a bound of 700 it stays 2; with a bound of 300 it becomes
         * 2*(300/512)=1.171875, i.e. 300px wide.
         */
        private float getFitScale() {
            if (imageBitmap == null)
                return 1;

            float widthScale = getWidthScale();
            float heightScale = getHeightScale();
            float mainScale = Math.max(widthScale, heightScale);

            float scaledWidth = imageBitmap.getWidth() * mainScale;
            if (scaledWidth > maxPreviewWidth)
                return (mainScale * (maxPreviewWidth / scaledWidth));
            else
                return mainScale;
        }

        private float getWidthScale() {
            if (imageBitmap == null)
                return 1;
            int width = imageBitmap.getWidth();
            int defaultWidth = (int) DisplayUtils.dpToPx(128);
            if (minSize > defaultWidth)
                defaultWidth = minSize;
            return (defaultWidth / (float)width);
        }

        private float getHeightScale() {
            if (imageBitmap == null)
                return 1;
            int height = imageBitmap.getHeight();
            int defaultHeight = (int) DisplayUtils.dpToPx(148);
            return (defaultHeight / (float)height);
        }

        @Override
        public void draw(Canvas canvas) {
            final int radius = (int) DisplayUtils.dpToPx(8);
            final float offset = DisplayUtils.dpToPx(0);

            // First layer: the thumbnail stretched to fill the whole bounds.
            bounds.set(0, offset, getBounds().width(), getBounds().height() - offset);
            thumbMatrix.setScale(bounds.width() / (float)thumbBitmap.getWidth(), bounds.height() / (float)thumbBitmap.getHeight());
            thumbShader.setLocalMatrix(thumbMatrix);

            paint.setShader(thumbShader);
            paint.setStyle(Paint.Style.FILL);
            canvas.translate(0, offset);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            canvas.translate(0, -offset);

            // Second layer, only when there is a distinct full image: it is scaled by the fit
            // scale and centered vertically. E.g. a fitted height of 100 in bounds 148 high leaves
            // a gap of 24 above it.
            if ((imageBitmap != null) && (imageBitmap != thumbBitmap)) {
                float height = imageBitmap.getHeight() * getFitScale();
                float gap = ((getBounds().height() - height) / 2);

                bounds.set(0, offset, getBounds().width(), height + offset);
                imageMatrix.setScale(getFitScale(), getFitScale());
                imageShader.setLocalMatrix(imageMatrix);

                paint.setShader(imageShader);
                canvas.translate(0, gap + offset);
                canvas.drawRoundRect(bounds, radius, radius, paint);
                canvas.translate(0, -(gap + offset));
            }

            // Last layer: a 1dp border around the full bounds. The shader is cleared first so the
            // border color applies.
            bounds.set(0, offset, getBounds().width(), getBounds().height() - offset);

            paint.setShader(null);
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.dpToPx(1));
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public int getIntrinsicHeight() {
            int fitHeight = (int) (imageBitmap.getHeight() * getFitScale());
            int minHeight = (int)DisplayUtils.dpToPx(148);

            // Never shorter than 148dp, which is why draw centers shorter images vertically.
            return (minHeight > fitHeight) ? minHeight : fitHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) (imageBitmap.getWidth() * getFitScale());
        }

        @Override
        public void setAlpha(int i) {
            paint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The corners outside the rounded rectangle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
