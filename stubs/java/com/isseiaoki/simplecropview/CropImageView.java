// Replacement for SimpleCropView (not served): shows a picture, rotates it and crops its centred square.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.Callback;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {

    public enum CropMode {
        SQUARE
    }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * Does nothing in this stub; SimpleCropView shows debug information when it is enabled.
     */
    public void setDebug(boolean debug) {
    }

    /**
     * The mode only causes a redraw, and the frame stays the centred square, unlike
     * SimpleCropView, where the mode sets the frame's aspect ratio.
     */
    public void setCropMode(CropMode mode) {
        invalidate();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) {
            return;
        }
        // Moves the pixels itself: a Matrix given to createBitmap is not applied by every graphics
        // backend (Robolectric's default one leaves the pixels black).
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean clockwise = degrees.degrees > 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int column = clockwise ? height - 1 - y : y;
                int row = clockwise ? x : width - 1 - x;
                turned[row * height + column] = pixels[y * width + x];
            }
        }
        Bitmap rotated = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        rotated.setPixels(turned, 0, height, 0, 0, height, width);
        setImageBitmap(rotated);
    }

    public LoadRequest load(Uri sourceUri) {
        return new LoadRequest(sourceUri);
    }

    /**
     * The source URI is ignored, and the shown bitmap's centred square is cropped, unlike
     * SimpleCropView, which crops the frame the user placed.
     */
    public CropRequest crop(Uri sourceUri) {
        return new CropRequest();
    }

    /**
     * The frame cannot be moved or resized by touch here, unlike SimpleCropView.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        RectF frame = new RectF((bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                (bitmap.getWidth() + side) / 2, (bitmap.getHeight() + side) / 2);
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }

    private void postError(Callback callback, Throwable e) {
        mainHandler.post(() -> callback.onError(e));
    }

    public class LoadRequest {

        private final Uri sourceUri;

        LoadRequest(Uri sourceUri) {
            this.sourceUri = sourceUri;
        }

        /**
         * The rectangle is ignored here, unlike SimpleCropView, which starts the frame at it.
         */
        public LoadRequest initialFrameRect(RectF frameRect) {
            return this;
        }

        public LoadRequest useThumbnail(boolean useThumbnail) {
            return this;
        }

        public void execute(LoadCallback callback) {
            new Thread(() -> {
                try (InputStream in = getContext().getContentResolver().openInputStream(sourceUri)) {
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    if (loaded == null) {
                        throw new IOException("Cannot decode " + sourceUri);
                    }
                    mainHandler.post(() -> {
                        setImageBitmap(loaded);
                        callback.onSuccess();
                    });
                } catch (Exception e) {
                    postError(callback, e);
                }
            }).start();
        }
    }

    public class CropRequest {

        public void execute(CropCallback callback) {
            Bitmap source = bitmap;
            if (source == null) {
                postError(callback, new IllegalStateException("No image loaded"));
                return;
            }
            new Thread(() -> {
                int side = Math.min(source.getWidth(), source.getHeight());
                Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                        (source.getHeight() - side) / 2, side, side);
                mainHandler.post(() -> callback.onSuccess(cropped));
            }).start();
        }
    }
}
