/*
 * A plain view that paints its whole area in one colour, black at first. setColor stores a new
 * colour and invalidates the view so onDraw repaints it as one filled rectangle.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScreenSignalView extends View {



    /**
     * Current fill colour, read on each onDraw.
     */
    int color = Color.BLACK;


    public ScreenSignalView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    public void onDraw(Canvas canvas) {
        // fill the whole view with the current colour
        int w = this.getWidth();
        int h = this.getHeight();
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth((float)h/200);
        strokePaint.setAlpha(200);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        canvas.drawRect(0, 0, w, h, strokePaint);

    }

    public void setColor(int color)
    {
        this.color = color;
        invalidate();
    }

}
