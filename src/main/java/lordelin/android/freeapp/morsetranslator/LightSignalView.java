package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lordelin.android.freeapp.morsetranslator.service.Signal;

/**
 * Plots the recent luminance samples, the threshold line, the dot band and the latest decoded
 * text. Each camera frame is reduced to one luminance value, which is passed to the holder.
 */
public class LightSignalView extends View {
    public static String TAG = "Light2Text";
    public LinkedList<Signal> queue_signal = new LinkedList<>();
    public int dotband = 60;
    M2T_Light2Text holder;
    private float maxLuminance = 0.0f;
    private float minLuminance = 1.0f;
    private float threshold = 0.5f;
    List<Character> allMorse = new ArrayList<>();
    LinkedList<Character> morse = new LinkedList<>();
    public int mImageWidth, mImageHeight;
    public byte[] mYUVData;
    int[] mRGBData;
    int[] mRedHistogram, mGreenHistogram, mBlueHistogram;

    public LightSignalView(Context context) {
        super(context);
        // Start with 100 flat samples so the curve spans the whole window before real frames
        // arrive.
        for (int i = 0; i < 100; i++) {
            queue_signal.add(new Signal(System.currentTimeMillis(), 0f));
        }
    }

    public LightSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same 100-sample prefill as the other constructor.
        for (int i = 0; i < 100; i++) {
            queue_signal.add(new Signal(System.currentTimeMillis(), 0f));
        }

        // Init image data arrays
        this.mYUVData = null;
        this.mRGBData = null;

        // Histogram array
        mRedHistogram = new int[256];
        mGreenHistogram = new int[256];
        mBlueHistogram = new int[256];
    }

    public void passhoder(M2T_Light2Text light2Text) {
        holder = light2Text;
    }


    @Override
    public void onDraw(Canvas canvas) {
        drawBackground(canvas);
    }

    private void drawBackground(Canvas canvas) {
        int height = this.getHeight();
        int width = this.getWidth();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(height / 200f);
        paint.setColor(Color.CYAN);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);


        // Draw border and grid
        float x_grid_width = (float) width / 120f;
        float y_grid_width = (float) height / 120f;

        canvas.drawLine(0, 0, width, 0, paint);
        canvas.drawLine(0, height, width, height, paint);
        canvas.drawLine(0, 0, 0, height, paint);
        canvas.drawLine(width, 0, width, height, paint);
        int flag = 20;
        for (int i = 0; i < 10; i++) {
            float y;
            float x;
            y = 10 * y_grid_width + i * y_grid_width * 10;
            x = i * x_grid_width * 12;
            canvas.drawLine(0, y, width, y, paint);
            canvas.drawLine(x, 10 * y_grid_width, x, height - flag * y_grid_width, paint);
        }

        //Draw signal curve
        paint.setStrokeWidth((height - flag * y_grid_width) / 50f);
        if (queue_signal.size() > 0) {
            for (int i = 1; i < (queue_signal.size() > 100 ? 100 : queue_signal.size()); i++) {

                // x is milliseconds before the newest sample, at one pixel per millisecond, so the
                // newest sample sits at the right edge. y maps the range min to max luminance onto
                // the 100 rows above the baseline.
                canvas.drawLine(width - (queue_signal.getLast().timestamp - queue_signal.get(i - 1).timestamp),
                        (height - flag * y_grid_width) - (queue_signal.get(i - 1).signal - minLuminance) / (maxLuminance - minLuminance) * 100 * y_grid_width,
                        width - (queue_signal.getLast().timestamp - queue_signal.get(i).timestamp),
                        (height - flag * y_grid_width) - (queue_signal.get(i).signal - minLuminance) / (maxLuminance - minLuminance) * 100 * y_grid_width,
                        paint
                );

            }
        }
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth((height - flag * y_grid_width) / 100f);
        // Threshold is drawn as a fraction of the same 100-row span, so 0.5 sits 50 rows above the
        // baseline.
        canvas.drawLine(0,
                (height - flag * y_grid_width) - threshold * 100 * y_grid_width,
                width,
                (height - flag * y_grid_width) - threshold * 100 * y_grid_width,
                paint
        );

        //Draw text
        paint.setColor(Color.CYAN);
        paint.setTextSize((height - flag * y_grid_width) / 8f);
        String code = holder.getRecentCode();
        String ret = holder.getRecentDecode();
        if (ret != null) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(code, 20 * x_grid_width, (height - flag * y_grid_width - 93 * y_grid_width), paint);
            canvas.drawText(ret, 20 * x_grid_width, 120 * y_grid_width, paint);
        }
        paint.setColor(Color.CYAN);
        // setColor resets alpha, so the translucency has to be set after it.
        paint.setAlpha(100);
        // A band dotband pixels wide, centred horizontally and spanning rows 10 to 100.
        canvas.drawRect(width / 2f - dotband / 2f,
                10 * y_grid_width,
                width / 2f + dotband / 2f,
                100 * y_grid_width,
                paint
        );
    }

    /**
     * Expects mYUVData, mImageWidth and mImageHeight to describe the current frame, and mRGBData
     * to be allocated.
     */
    public void prepareSignal(Rect rect, long timestamp) {
        calculateLuminance(rect, timestamp);
    }

    public void addSignal(float luminance, long timestamp) {
        queue_signal.addLast(new Signal(timestamp, luminance));
        // Keep at most 100 samples by dropping the oldest one.
        if (queue_signal.size() > 100) {
            queue_signal.removeFirst();
        }

        holder.sendSignal(luminance, timestamp);

        // Scale, threshold and band width are read back after the holder has taken the new sample,
        // so the redraw reflects it.
        maxLuminance = holder.getMaxSignal();
        minLuminance = holder.getMinSignal();
        threshold = holder.getThreshold();
        dotband = holder.getDotband();
        invalidate();
    }

    public void refresh() {
        maxLuminance = 0f;
        queue_signal.clear();
        morse.clear();
        invalidate();
    }

    private void calculateLuminance(Rect rect, long timestamp) {
        double luminance;
        float meanRed, meanGreen, meanBlue;
        // Only pixels inside rect are decoded, and they are packed from index 0 of mRGBData, so
        // the histograms read just the rect's count of entries.
        this.decodeYUV420SP(mRGBData, this.mYUVData, this.mImageWidth, this.mImageHeight, rect);

        this.calculateIntensityHistogram(mRGBData, mRedHistogram, rect.width(), rect.height(), 0);
        this.calculateIntensityHistogram(mRGBData, mGreenHistogram, rect.width(), rect.height(), 1);
        this.calculateIntensityHistogram(mRGBData, mBlueHistogram, rect.width(), rect.height(), 2);

        meanRed = meanGreen = meanBlue = 0f;
        int totalNumberOfPixels = 0;
        // Each channel mean is the bin-weighted sum divided by the sample count. All three
        // histograms count the same samples, so the red total serves for all of them.
        for (int histogramBin = 0; histogramBin < 256; histogramBin++) {
            meanRed += histogramBin * mRedHistogram[histogramBin];
            meanGreen += histogramBin * mGreenHistogram[histogramBin];
            meanBlue += histogramBin * mBlueHistogram[histogramBin];
            totalNumberOfPixels += mRedHistogram[histogramBin];
        }
        meanRed /= (float) totalNumberOfPixels;
        meanGreen /= (float) totalNumberOfPixels;
        meanBlue /= (float) totalNumberOfPixels;

        // Rec. 709 luma weights applied to the channel means.
        luminance = 0.2126 * meanRed + 0.7152 * meanGreen + 0.0722 * meanBlue;

        addSignal((float) luminance, timestamp);
    }

    /**
     * Decode the YUV data
     * <p>
     * NOTE: Only the pixels inside the rectangle are decoded, packed one after another
     *
     * @param rgb       the outgoing array of RGB bytes
     * @param yuv420    the incoming YUV420 array
     * @param width     width of the image in pixels
     * @param height    height of the image in pixels
     * @param rectangle the area of the image to decode
     */
    private void decodeYUV420SP(int[] rgb, byte[] yuv420, int width, int height, Rect rectangle) {
        final int frameSize = width * height;

        for (int j = 0, yp = 0, rgbIndex = 0; j < height; j++) {
            // The chroma plane starts after the luma plane, with one chroma row for every two luma
            // rows.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;

            for (int i = 0; i < width; i++, yp++) {

                if (rectangle.contains(i, j)) {
                    // The mask undoes Java's signed byte, and 16 is the video-range black level.
                    int y = (0xff & ((int) yuv420[yp])) - 16;
                    if (y < 0) y = 0;
                    if ((i & 1) == 0) {
                        // Chroma pair for this column within the current row
                        v = (0xff & yuv420[uvp + i]) - 128;
                        u = (0xff & yuv420[uvp + i + 1]) - 128;
                    }

                    // Fixed point scaled by 1024, where 1192 is about 1.164 × 1024. For example,
                    // y=100 gives 84 × 1192 = 100128, which is about 97 after the 10-bit shift.
                    int y1192 = 1192 * y;
                    int r = (y1192 + 1634 * v);
                    int g = (y1192 - 833 * v - 400 * u);
                    int b = (y1192 + 2066 * u);

                    // Clamp to 18 bits, which is 0 to 255 once the 10 fraction bits are dropped.
                    if (r < 0) r = 0;
                    else if (r > 262143) r = 262143;
                    if (g < 0) g = 0;
                    else if (g > 262143) g = 262143;
                    if (b < 0) b = 0;
                    else if (b > 262143) b = 262143;

                    // Each shift drops the 10 fraction bits and moves the channel into place in
                    // one step. Under the mask, r<<6 equals (r>>10)<<16.
                    rgb[rgbIndex++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                }
            }
        }
    }

    /**
     * Decode a gray scale image from a YUV420 image
     * <p>
     * NOTE: The image is gray scale only.  However,  the values in the RGB array are
     * still only 0 - 255,  so we can still use the existing intensity histogram
     * calculation routine
     *
     * @param rgb    the outgoing array of RGB bytes
     * @param yuv420 the incoming YUV420 array
     * @param width  width of the image in pixels
     * @param height height of the image in pixels
     */
    private void decodeYUV420SPGrayscale(int[] rgb, byte[] yuv420, int width, int height) {
        // Chroma is ignored, and only the first width*height luma bytes are read.
        final int frameSize = width * height;

        for (int pix = 0; pix < frameSize; pix++) {

            int pixVal = (0xff & ((int) yuv420[pix])) - 16;
            if (pixVal < 0) pixVal = 0;
            if (pixVal > 255) pixVal = 255;

            // Expand black/white to 24-bit r/g/b equal values
            rgb[pix] = 0xff000000 | (pixVal << 16) | (pixVal << 8) | pixVal;
        }
    }

    /**
     * Calculate the histograms of the RGB image
     */
    private void calculateIntensityHistogram(int[] rgb, int[] histogram, int width, int height, int type) {
        // Clear the intensity histogram array
        for (int i = 0; i < 256; ++i) {
            histogram[i] = 0;
        }

        // Calculate the histogram for only the red values in the image
        if (type == 0) {
            // Every third entry is sampled, and bits 16 to 23 hold red.
            for (int i = 0; i < width * height; i += 3) {
                histogram[((rgb[i] >> 16) & 0xff)]++;
            }
        } else if (type == 1) {
            for (int i = 0; i < width * height; i += 3) {
                histogram[((rgb[i] >> 8) & 0xff)]++;
            }
        } else {
            for (int i = 0; i < width * height; i += 3) {
                histogram[(rgb[i] & 0xff)]++;
            }
        }
    }
}
