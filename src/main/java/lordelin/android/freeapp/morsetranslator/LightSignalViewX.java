/*
 * Turns camera frames into a scrolling brightness trace. A frame arrives through prepareSignal,
 * either as an NV21 byte array in the public fields or as a CameraX ImageProxy. The pixels inside
 * a rect are converted to packed ARGB, every third one is binned into per-channel histograms, and
 * the channel means are combined into one luminance value. addSignal keeps the newest 100 values,
 * forwards each to the holder, copies back its scale, threshold and band width, and requests a
 * redraw. onDraw plots the values on a grid with the threshold line, the holder's recent code and
 * message, and a central band; passhoder must run first because both paths read the holder.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lordelin.android.freeapp.morsetranslator.service.Signal;

/**
 * Computes the luminance samples and draws them; public fields let callers supply frames and read
 * the trace.
 */
public class LightSignalViewX extends View {
    /**
     * Oldest sample first; addSignal trims it to 100 entries, and the constructors fill it with
     * 100 zero samples so the trace spans the view from the start.
     */
    public LinkedList<Signal> queue_signal = new LinkedList<>();
    /**
     * Width in pixels of the translucent band drawn around the horizontal centre; replaced by the
     * holder's value on every sample.
     */
    public int dotband = 60;
    /**
     * Scale for the trace, copied from the holder on each sample: a value equal to minLuminance
     * plots on the baseline and one equal to maxLuminance 100 units above it, and threshold is a
     * fraction of that same span.
     */
    private float maxLuminance = 0, minLuminance = 1, threshold = 0.5f;
    List<Character> allMorse = new ArrayList<Character>();
    LinkedList<Character> morse = new LinkedList<>();
    M2T_Ligh2TextX holder;

    /**
     * Frame read by the byte-array prepareSignal together with mImageWidth and mImageHeight;
     * callers set all three before calling it.
     */
    public byte[] mYUVData;
    public int mImageWidth, mImageHeight;
    /**
     * Packed ARGB pixels of the rect only, rewritten from index 0 by each decode.
     */
    int[] mRGBData;
    int[] mRedHistogram;
    int[] mGreenHistogram;
    int[] mBlueHistogram;
    public static String TAG = "Light2Text";


    public LightSignalViewX(Context context) {
        super(context);

        for (int i = 0; i < 100; i++) {
            queue_signal.add(new Signal(System.currentTimeMillis(), 0f));
        }
    }

    public LightSignalViewX(Context context, AttributeSet attrs) {
        super(context, attrs);

        for (int i = 0; i < 100; i++) {
            queue_signal.add(new Signal(System.currentTimeMillis(), 0f));
        }
        mYUVData = null;
        mRGBData = null;
        mRedHistogram = new int[256];
        mGreenHistogram = new int[256];
        mBlueHistogram = new int[256];
    }

    /**
     * Must be called before the first draw or sample, since drawBackground and addSignal both
     * dereference holder.
     */
    public void passhoder(M2T_Ligh2TextX holder){
        this.holder = holder;
    }


    @Override
    public void onDraw(Canvas canvas) {
        drawBackground(canvas);
    }




    private void drawBackground(Canvas canvas) {
        float viewWidth = getWidth(), viewHeight = getHeight();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(viewHeight / 200.f);
        paint.setColor(Color.CYAN);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);


        // The view is split into 120 by 120 units and the plot's baseline sY lies at unit 100; for
        // a 1200 by 600 view, vW is 10, vH is 5 and sY is 500 pixels.
        float vW = viewWidth / 120.f, vH = viewHeight / 120.f;

        // for borders
        canvas.drawLine(0, 0, viewWidth, 0, paint);
        canvas.drawLine(0, viewHeight, viewWidth, viewHeight, paint);
        canvas.drawLine(0, 0, 0, viewHeight, paint);
        canvas.drawLine(viewWidth, 0, viewWidth, viewHeight, paint);


        // for grid
        float sY = viewHeight - (20) * vH;

        // Horizontal lines sit at units 10 to 100 in steps of 10; vertical lines at units 0 to 108
        // in steps of 12 run from unit 10 down to the baseline.
        for(int i = 0; i< 10; i++){
            float y = ((float)i * 10 * vH) + 10 * vH;
            canvas.drawLine(0, y, viewWidth, y, paint);
            float x = (i) * 12 * vW;
            canvas.drawLine(x, 10 * vH, x, sY, paint);
        }
        paint.setStrokeWidth(sY / 50);

        if(queue_signal.size() > 0){
            // signal graph
            for (int i = 1; i < (queue_signal.size() > 100 ? 100 : queue_signal.size()); i++) {
                // Height is the sample's fraction of the min-to-max span times 100 units, measured
                // up from sY; with min 100, max 200 and a signal of 150 in the 600 pixel view,
                // that is 0.5 × 100 × 5 = 250 pixels above the baseline.
                float preYCode = ((queue_signal.get(i-1).signal - minLuminance) / (maxLuminance - minLuminance)) * 100 * vH;
                // X is the millisecond offset before the newest sample, one pixel per millisecond,
                // so the newest sample sits at the right edge.
                float preXCode = viewWidth - (queue_signal.getLast().timestamp - queue_signal.get(i-1).timestamp);
                float YCode = ((queue_signal.get(i).signal - minLuminance) / (maxLuminance - minLuminance)) * 100 * vH;
                float XCode = viewWidth - (queue_signal.getLast().timestamp - queue_signal.get(i).timestamp);
                // Joins each sample to the one before it, so 100 samples draw 99 segments.
                canvas.drawLine(preXCode, sY - preYCode, XCode, sY - YCode, paint);
            }
        }

        // for threshold
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(sY / 100.f);
        // Placed at the same fraction of the 100 unit span as the trace, so a sample crosses this
        // line where its fraction of the min-to-max span exceeds threshold.
        canvas.drawLine(0, sY - 100 * vH * threshold, viewWidth, sY - 100 * vH * threshold, paint);

        // Code and message text
        paint.setColor(Color.CYAN);
        paint.setTextSize(sY / 8.f);
        String code = holder.getRecentCode();
        String message = holder.getRecentDecode();

        // Both strings are drawn only when the message is non-null; the code sits at unit 7 and
        // the message's baseline at the view's bottom edge.
        if (message != null) {
            // This fill style carries into the band below only on this branch; otherwise the band
            // is drawn as an outline.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(code, 20 * vW, 7 * vH, paint);
            canvas.drawText(message, 20 * vW, 120 * vH, paint);
        }

        // for central band
        paint.setColor(Color.CYAN);
        paint.setAlpha(100);

        float bX = viewWidth / 2.0f, bY1 = 10.f * vH, bY2 = 100.f * vH;
        // Spans units 10 to 100 vertically, dotband pixels wide, centred horizontally.
        canvas.drawRect(bX - dotband / 2.0f, bY1, bX + dotband / 2.0f, bY2, paint);

    }

    public void prepareSignal(Rect rect, long timestamp){
        calculateLuminance( rect, timestamp);
    }

    public void prepareSignal(ImageProxy img, Rect rect, long timestamp){
        calculateLuminance(img, rect, timestamp);
    }

    /**
     * The holder's min, max, threshold and band width are read after sendSignal, so this redraw
     * uses whatever the holder holds once it has seen the new sample; invalidate then schedules
     * onDraw.
     */
    public void addSignal(float signal, long timestamp){
        queue_signal.addLast(new Signal(timestamp, signal));

        // Exactly one sample is added per call, so dropping the single oldest keeps the window at
        // 100.
        if (queue_signal.size() > 100) {
            queue_signal.removeFirst();
        }

    holder.sendSignal(signal, timestamp);

        maxLuminance = holder.getMaxSignal();
        minLuminance = holder.getMinSignal();
        threshold = holder.getThreshold();
        dotband = holder.getDotband();

        invalidate();
    }

    /**
     * Empties the trace; drawBackground's size check then skips the graph until addSignal runs
     * again.
     */
    public void refresh(){
        maxLuminance = 0;
        queue_signal.clear();
        morse.clear();
        invalidate();
    }

    /**
     * Each channel mean is the sum of bin index times count over the sample count, taken from the
     * red histogram since all three bin the same pixels, and the means are weighted with the Rec.
     * 709 luma coefficients. Means of 200, 100 and 50 give 42.52 + 71.52 + 3.61 ≈ 117.65, on a 0
     * to 255 scale.
     */
    private void calculateLuminance(ImageProxy img, Rect rect, long timestamp) {
        decodeYUV420SP(mRGBData, img, rect);

        calculateIntensityHistogram(mRGBData, mRedHistogram, rect.width(), rect.height(), 0);
        calculateIntensityHistogram(mRGBData, mGreenHistogram, rect.width(), rect.height(), 1);
        calculateIntensityHistogram(mRGBData, mBlueHistogram, rect.width(), rect.height(), 2);

        float totalRedLuminance = 0;
        float totalGreenLuminance = 0;
        float totalBlueLuminance = 0;
        int totalNumOfPixel = 0;

        for (int i = 0; i < 256; i++) {
            totalRedLuminance += ((float)i * mRedHistogram[i]);
            totalGreenLuminance += ((float)i * mGreenHistogram[i]);
            totalBlueLuminance += ((float)i * mBlueHistogram[i]);

            totalNumOfPixel += mRedHistogram[i];
        }

        float redAverageLuminance = totalRedLuminance / (float) totalNumOfPixel;
        float greenAverageLuminance = totalGreenLuminance / (float) totalNumOfPixel;
        float blueAverageLuminance = totalBlueLuminance / (float) totalNumOfPixel;

        float luminance = (float) (redAverageLuminance * 0.2126 + greenAverageLuminance * 0.7152 + blueAverageLuminance * 0.0722);
        addSignal(luminance, timestamp);
    }

    /**
     * Same computation as the ImageProxy overload, decoding from mYUVData instead.
     */
    private void calculateLuminance(Rect rect, long timestamp) {
        decodeYUV420SP(mRGBData, mYUVData, mImageWidth, mImageHeight, rect);

        calculateIntensityHistogram(mRGBData, mRedHistogram, rect.width(), rect.height(), 0);
        calculateIntensityHistogram(mRGBData, mGreenHistogram, rect.width(), rect.height(), 1);
        calculateIntensityHistogram(mRGBData, mBlueHistogram, rect.width(), rect.height(), 2);

        float totalRedLuminance = 0;
        float totalGreenLuminance = 0;
        float totalBlueLuminance = 0;
        int totalNumOfPixel = 0;

        for (int i = 0; i < 256; i++) {
            totalRedLuminance += ((float)i * mRedHistogram[i]);
            totalGreenLuminance += ((float)i * mGreenHistogram[i]);
            totalBlueLuminance += ((float)i * mBlueHistogram[i]);

            totalNumOfPixel += mRedHistogram[i];
        }

        float redAverageLuminance = totalRedLuminance / (float) totalNumOfPixel;
        float greenAverageLuminance = totalGreenLuminance / (float) totalNumOfPixel;
        float blueAverageLuminance = totalBlueLuminance / (float) totalNumOfPixel;

        float luminance = (float) (redAverageLuminance * 0.2126 + greenAverageLuminance * 0.7152 + blueAverageLuminance * 0.0722);
        addSignal(luminance, timestamp);
    }

    /**
     * Assumes plane 1 holds interleaved Cb,Cr bytes, and reads each plane by its row stride. As in
     * the byte[] overload, pixels inside rect are packed from index 0 of rgbBuf. The last two rows
     * and columns are never visited.
     */
    private void decodeYUV420SP(int[] rgbBuf, ImageProxy image, Rect rect) {
        // The loops walk the frame and keep only pixels that rect.contains accepts, which includes
        // the left and top edges and excludes the right and bottom ones.
        int width = image.getWidth(), height = image.getHeight();
        int outIndex = 0;

        ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
        ByteBuffer ySizeBuffer = yPlane.getBuffer();
        ySizeBuffer.position(0);

        ImageProxy.PlaneProxy uPlane = image.getPlanes()[1];
        ByteBuffer uSizeBuffer = uPlane.getBuffer();
        uSizeBuffer.position(0);

        for (int y = 0; y < height - 2; y++) {
            for (int x = 0; x < width - 2; x++) {
                if (rect.contains(x, y) != true) {
                    continue;
                }

                float Y = ySizeBuffer.get(y * yPlane.getRowStride() + x) & 0xff;
                // Chroma is subsampled two by two, so pixel (5, 3) reads Cb at row 1, byte 4 of
                // plane 1 and Cr at byte 5.
                float Cb = (uSizeBuffer.get(y / 2 * uPlane.getRowStride() + (x / 2) * 2)) & 0xFF;
                float Cr = (uSizeBuffer.get(y / 2 * uPlane.getRowStride() + (x / 2) * 2 + 1)) & 0xFF;

                Cb -= 128;
                Cr -= 128;

                // Full-range conversion, so Y carries no offset; minmax truncates each result and
                // clamps it to 0..255.
                int R = minmax(Y + 1.370705f * Cr, 255);
                int G = minmax(Y - 0.698001f * Cr - 0.337633f * Cb, 255);
                int B = minmax(Y + 1.732446f * Cb, 255);

                rgbBuf[outIndex++] = 0xff000000 | ((R & 0xff) << 16) | ((G & 0xff) << 8) | (B & 0xff);
            }
        }
    }


    /**
     * Reads an NV21 layout: width × height luma bytes, then rows of interleaved V,U pairs, one row
     * per two luma rows.
     */
    private void decodeYUV420SP(int[] rgbBuf, byte[] yuv420sp, int width, int height, Rect rect) {
        final int frameSize = width * height;
        // pixels inside rect are written contiguously from the start of rgbBuf
        int outIndex = 0;

        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            // A continue still runs i++ and yp++, which keeps yp on the luma byte of pixel (i, j)
            // while pixels outside rect are skipped.
            for (int i = 0; i < width; i++, yp++) {
                if (rect.contains(i, j) != true) {
                    continue;
                }

                int y = (0xff & ((int) yuv420sp[yp])) - 16;
                if (y < 0) y = 0;
                // One V,U pair serves two adjacent columns, so it is read on even columns and
                // reused on the following odd one.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp + i]) - 128;
                    u = (0xff & yuv420sp[uvp + i + 1]) - 128;
                }

                // The sums carry ten fractional bits, as the later shifts by 10 show; clamping to
                // 262143, which is 2^18 − 1, keeps each channel at 8 bits after that shift.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
                g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
                b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

                // Each channel takes bits 10..17 of its sum: (r << 6) & 0xff0000 equals (r >> 10)
                // << 16. For y = 219 with no chroma, 1192 × 219 = 261048 and 261048 >> 10 = 254 in
                // all three channels.
                rgbBuf[outIndex++] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) |
                        ((b >> 10) & 0xff) |
                        0xff000000;
            }
        }
    }

    /**
     * Writes a gray pixel for each of the first width × height luma bytes with the offset of 16
     * removed; chroma is not read.
     */
    private void decodeYUV420SPGrayscale(int[] rgb, byte[] yuv420sp, int width, int height) {
        int sz = width * height;
        for (int i = 0; i < sz; i++) {
            int y = (0xff & ((int) yuv420sp[i])) - 16;
            if (y < 0) y = 0;
            if (y > 255) y = 255;
            rgb[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
    }

    /**
     * Zeroes the bins first because the same arrays are reused for every frame. Only every third
     * packed pixel among the first width × height is counted, so a 10 by 10 rect bins indices 0,
     * 3, …, 99, which is 34 pixels. Mode 0 takes bits 16..23, mode 1 bits 8..15 and any other mode
     * bits 0..7, so 0xFF804020 lands in bins 128, 64 and 32.
     */
    private void calculateIntensityHistogram(int[] rgbData, int[] histogramData, int width, int height, int mode) {
        for (int j = 0; j < 256; j++) {
            histogramData[j] = 0;
        }
        if (mode == 0) {
            for (int i = 0; i < width * height; i+=3
            ) {
                histogramData[(rgbData[i] >> 16) & 0xff]++;
            }
        } else if (mode == 1) {
            for (int i = 0; i < width * height; i+=3) {
                histogramData[(rgbData[i] >> 8) & 0xff]++;
            }
        } else {
            for (int i = 0; i < width * height; i+=3) {
                histogramData[(rgbData[i]) & 0xff]++;
            }
        }
    }


    /**
     * The cast truncates toward zero, so 254.9 becomes 254 and -0.5 becomes 0 before clamping.
     */
    private int minmax(float value, int max) {
        int val = (int) value;
        if (val < 0)
            return 0;
        else if (val > max)
            return max;
        else
            return val;
    }

}
