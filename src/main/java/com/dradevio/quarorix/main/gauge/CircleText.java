/*
 * Draws the view's text along an invisible circle instead of in lines. Callers set an angle with
 * setOffset and a path direction with setDirection, and onDraw reads both. Each draw rebuilds the
 * circle, sizes bold text from the canvas, and rotates the canvas so the text's midpoint lands at
 * the chosen angle.
 */
package com.dradevio.quarorix.main.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that draws its text along a circle.
 */
public class CircleText extends TextView {

    private Path circle = new Path();
    private Paint tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textDims = new Rect();

    /**
     * Opaque white by default. Only the paint in onDraw uses it, because setTextColor below stores
     * it here and does not pass it on to TextView.
     */
    private int color = 0xFFFFFFFF;

    private float offset;
    private Path.Direction direction;

    public CircleText(Context context) {
        super(context);
        // On API 15 and below the view is drawn in a software layer, so drawTextOnPath in onDraw
        // runs without hardware acceleration.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public CircleText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String chars = getText().toString();

        float percentForLabel = 0.135f;

        float h, textHeight, circleRadius;
        int w2;

        // The radius budget is half the smaller side, scaled by 0.92, and the halving is integer
        // division. A 500x401 canvas gives 401/2 = 200, times 0.92 = 184. The text is then 24.84
        // high and the circle radius 159.16, so the glyphs stay inside that band.
        h = (float) (Math.min(canvas.getHeight(), canvas.getWidth()) / 2 * 0.92);
        textHeight = percentForLabel * h;
        circleRadius = h - textHeight;

        try {
            circle.reset();
            circle.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, circleRadius, direction);

            tPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            tPaint.setColor(color);
            tPaint.setTextSize(textHeight);
            tPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            if (chars != null) {
                tPaint.getTextBounds(chars, 0, chars.length(), textDims);
            }
            w2 = textDims.width() / 2;

            // clock/counterclock does not produce the same result.
            // need adjust offset here.
            float vOffset = (direction == Path.Direction.CW) ? 0 : (textHeight / 2);
            canvas.rotate(offset - 180, canvas.getWidth() / 2, canvas.getHeight() / 2);

            if (chars != null) {
                // The horizontal offset is pi times the radius, half the circumference, minus half
                // the text width. That centres the text half a turn along the circle, and the
                // rotation by offset minus 180 above compensates for that half turn.
                canvas.drawTextOnPath(chars, circle, (float) (circleRadius * 180 * 2 * Math.PI / 360) - w2, vOffset, tPaint);
            }
        } catch (NullPointerException e) {
            // A NullPointerException while drawing is logged and this frame's text is skipped.
            Log.i("bigint", "Error rendering CircleText " + e);
        }
    }

    public float getOffset() {
        return offset;
    }

    /**
     * The new angle is only read on the next draw, since this setter does not invalidate.
     */
    public void setOffset(float offset) {

        this.offset = offset;
    }

    @Override
    public void setText(CharSequence chars, BufferType bt) {

        super.setText(chars, bt);
    }

    public Path.Direction getDirection() {
        return direction;
    }

    public void setDirection(Path.Direction direction) {

        this.direction = direction;
    }

    @Override
    public void setTextColor(int color) {
        if (this.color != color) {
            this.color = color;
            invalidate();
        }
    }

    public int getTextColor() {
        return color;
    }
}
