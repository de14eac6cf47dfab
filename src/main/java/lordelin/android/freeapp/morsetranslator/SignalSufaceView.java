/*
 * Plots a scrolling trace of up to 100 recent amplitude samples on a black grid, with a yellow
 * threshold line, a translucent guide band and the latest Morse and decoded text. addSignal
 * appends a sample, forwards it to the holder, then copies the holder's max, min, threshold and
 * band width back into this view before redrawing. Those copied values scale every point drawn in
 * onDraw. passhoder must be called before the first draw or sample, since both paths read the
 * holder.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lordelin.android.freeapp.morsetranslator.service.Signal;

public class SignalSufaceView extends View {

    /**
     * Both constructors pre-fill this queue with 100 zero samples stamped at construction time, so
     * the first frame shows a flat trace; addSignal then keeps it at 100 entries.
     */
    public LinkedList<Signal> queue_signal = new LinkedList<>();
    public static String TAG = "MorseTranslator";
    /**
     * Width in pixels of the guide band centred on the view; addSignal replaces it with the
     * holder's value on every sample.
     */
    public int dotband = 60;
    M2T_Sound2Text holder;
    LinkedList<Character> morse;
    /**
     * Scaling bounds for the trace; each sample maps as (signal - minAmp) / (maxAmp - minAmp) onto
     * the plot height, and addSignal refreshes both from the holder.
     */
    private float maxAmp = 0;
    private float minAmp = 1;
    /**
     * Used as a fraction of the plot height, so 0.5 places the line halfway up.
     */
    private float threshold = 0.5f;
    List<Character> allMorse = new ArrayList<>();

    int counter = 0;

    public SignalSufaceView(Context context) {
        super(context);
        morse = new LinkedList<>();
        for (int i = 0; i< 100; i++){
            queue_signal.add(new Signal(System.currentTimeMillis(), 0f));
        }
    }

    public SignalSufaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        morse = new LinkedList<>();
        for (int i = 0; i< 100; i++){
            queue_signal.add(new Signal(System.currentTimeMillis(), 0f));
        }
    }

    /**
     * Must run before the view is drawn or fed a sample, because onDraw and addSignal both call
     * the holder.
     */
    public void passhoder(M2T_Sound2Text hoder){
        this.holder = hoder;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBackground(canvas);
    }

    /**
     * The view is split into 120 grid units each way, and the plot area is 100 units tall,
     * starting 10 units from the top; for a 1200 px tall view gridHeight is 10, topBorder is 100
     * and the plot is 1000 px.
     */
    private void drawBackground(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        //draw black background
        Paint background = new Paint();
        background.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, height, background);

    //draw border line and gridlines
        Paint gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(height/200);
        gridPaint.setColor(Color.CYAN);
        gridPaint.setAlpha(200);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeJoin(Paint.Join.ROUND);

        float gridWidth = width/120;
        float gridHeight = height/120;

        canvas.drawLine(0, 0, width, 0, gridPaint);
        canvas.drawLine(0, height, width, height, gridPaint);
        canvas.drawLine(0, 0, 0, height, gridPaint);
        canvas.drawLine(width, 0, width, height, gridPaint);

        float topBorder = gridHeight * 10;
        // From here height means the plot height only, and the later stroke widths and text size
        // scale from this smaller value.
        height = height - gridHeight*20;

        // draw grid
        for (int i = 0; i < 11; i++) {
            canvas.drawLine(0, topBorder + i * gridHeight*10, width, topBorder + i * gridHeight * 10 , gridPaint);
            canvas.drawLine(i * gridWidth*12, topBorder, i * gridWidth*12, topBorder + height, gridPaint);
        }


        gridPaint.setStrokeWidth(height/50);

    //draw signals
        if (queue_signal.size() > 0){
            // Segments join each sample to the one before it, so at least two samples are needed
            // to draw anything.
            for (int i = 1; i < (queue_signal.size() > 100? 100: queue_signal.size()); i++) {
                // 100 * gridHeight equals the plot height, so a normalized value of 0 lands on the
                // plot bottom and 1 on its top; with min 0, max 1 and signal 0.5 on a 1200 px view
                // the point sits 500 px above the bottom.
                float y1 = topBorder + height -((queue_signal.get(i-1).signal - minAmp) / (maxAmp - minAmp)) * 100*gridHeight;
                // x is milliseconds since the oldest queued sample at one pixel per millisecond,
                // so a sample taken 300 ms after the oldest is drawn at x = 300.
                float x1 = queue_signal.get(i-1).timestamp - queue_signal.get(0).timestamp;
                float y2 = topBorder + height -((queue_signal.get(i).signal - minAmp) / (maxAmp - minAmp)) * 100*gridHeight;
                float x2 = queue_signal.get(i).timestamp - queue_signal.get(0).timestamp;
                canvas.drawLine(x1, y1, x2, y2, gridPaint);
            }
        }

    //draw threshold line
        gridPaint.setColor(Color.YELLOW);
        gridPaint.setStrokeWidth(height/100);
        // Uses the same scale as a normalized sample, so the line shows where the threshold falls
        // against the trace.
        canvas.drawLine(0, topBorder + height -  threshold*100*gridHeight, width, topBorder + height -  threshold*100*gridHeight, gridPaint);


    //draw morse & plain text
        gridPaint.setColor(Color.CYAN);
        gridPaint.setTextSize(height/8);

        // Both strings come from the holder on every frame; the Morse text sits 3 units above the
        // plot and the plain text sits on the view's bottom edge, and neither is drawn while the
        // decoded text is null.
        String codetext = holder.getRecentCode();
        String plaintext = holder.getRecentDecode();

        if (plaintext != null) {
            gridPaint.setStyle(Paint.Style.FILL);

            canvas.drawText(codetext, gridWidth*20, topBorder - 3*gridHeight, gridPaint);
            canvas.drawText(plaintext, gridWidth*20, gridHeight*120, gridPaint);
        }

        //draw guide band
        gridPaint.setColor(Color.CYAN);
        gridPaint.setAlpha(100);
        // The band spans vertically from the plot top to 100 grid units down and keeps the 100
        // alpha set just above.
        canvas.drawRect(width/2 - dotband/2f, topBorder, width/2 + dotband/2f, gridHeight*100, gridPaint);
    }

    /**
     * Called once per new amplitude reading; time is the sample's timestamp and sets its x
     * position.
     */
    public void addSignal(float amplitude, long time){
        queue_signal.addLast(new Signal(time, amplitude));
        // Dropping the oldest sample keeps the window at 100 entries, which also matches the draw
        // loop's cap.
        if (queue_signal.size() > 100) queue_signal.removeFirst();

        holder.sendSignal(amplitude, time);

        // Read after sendSignal so the redraw uses values updated by this sample.
        maxAmp = holder.getMaxSignal();
        minAmp = holder.getMinSignal();
        threshold = holder.getThreshold();
        dotband = holder.getDotband();

        invalidate();
    }

    /**
     * The next addSignal overwrites this with the holder's band width.
     */
    public void setDotBand(int value){
        dotband = value;
        invalidate();
    }

    public int getDotBand(){
        return dotband;
    }

    /**
     * Also overwritten by the holder's threshold on the next addSignal.
     */
    public void setThreshold(float value){
        threshold = value;
        invalidate();
    }

    public float getThreshold(){
        return threshold;
    }

    /**
     * The 100-sample pre-fill is not restored, so the trace stays empty until at least two new
     * samples arrive.
     */
    public void refresh(){
        queue_signal.clear();
        morse.clear();
        invalidate();
    }
}
