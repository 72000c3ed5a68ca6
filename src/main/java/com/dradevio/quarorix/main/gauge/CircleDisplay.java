package com.dradevio.quarorix.main.gauge;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.view.DangerousStyleable;

/**
 * Round gauge drawn on a canvas: a disc, a track arc from the start angle over the total angle,
 * the value arc on it and an inner circle. Each colour setter takes the dangerous colour first,
 * then the normal one.
 */
public class CircleDisplay extends View implements DangerousStyleable {

    private static final int GRADUATIONS = 20;
    private static final float LARGE_PROGRESS_DP = 12;
    private static final float SMALL_PROGRESS_DP = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private boolean isDangerous = false;
    private int animDuration = 0;
    private int foregroundColor = Color.WHITE;
    private int[] arcBackgroundColors = new int[2];
    private int[] backgroundColors = new int[2];
    private int[] circleColors = new int[2];
    // Angles in degrees, clockwise from 3 o'clock, as Canvas.drawArc takes them
    private float startAngle = 270f;
    private float totalAngle = 360f;
    private boolean graduationEnabled = false;
    private boolean roundedEnabled = false;
    private boolean largeProgress = true;

    /**
     * Shown part of the total angle, from 0 to 1.
     */
    private float phase = 0f;
    private ValueAnimator animator;

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int colorIndex = isDangerous ? 0 : 1;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float progressWidth = Utils.convertDpToPixel(getResources(),
                largeProgress ? LARGE_PROGRESS_DP : SMALL_PROGRESS_DP);
        float arcRadius = radius - progressWidth;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColors[colorIndex]);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(circleColors[colorIndex]);
        canvas.drawCircle(centerX, centerY, arcRadius - progressWidth, paint);

        arcBounds.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setStrokeCap(roundedEnabled ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setColor(arcBackgroundColors[colorIndex]);
        canvas.drawArc(arcBounds, startAngle, totalAngle, false, paint);

        if (graduationEnabled) {
            drawGraduation(canvas, centerX, centerY, arcRadius, progressWidth, backgroundColors[colorIndex]);
        }

        if (phase > 0) {
            paint.setStrokeWidth(progressWidth);
            paint.setStrokeCap(roundedEnabled ? Paint.Cap.ROUND : Paint.Cap.BUTT);
            paint.setColor(foregroundColor);
            canvas.drawArc(arcBounds, startAngle, totalAngle * phase, false, paint);
        }
    }

    /**
     * Cuts the track into equal steps with thin lines across it.
     */
    private void drawGraduation(Canvas canvas, float centerX, float centerY, float arcRadius,
                                float progressWidth, int color) {
        paint.setStrokeWidth(Utils.convertDpToPixel(getResources(), 1));
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(color);
        float inner = arcRadius - progressWidth / 2;
        float outer = arcRadius + progressWidth / 2;
        for (int i = 1; i < GRADUATIONS; i++) {
            double angle = Math.toRadians(startAngle + totalAngle * i / GRADUATIONS);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(centerX + inner * cos, centerY + inner * sin,
                    centerX + outer * cos, centerY + outer * sin, paint);
        }
    }

    /**
     * Shows value out of total, kept between empty and full. With animate, the arc moves from the
     * value shown to the new one over the animation duration.
     */
    public void showValue(float value, float total, boolean animate) {
        float target = total > 0 ? Math.max(0f, Math.min(1f, value / total)) : 0f;
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            phase = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(phase, target);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    /**
     * Colour of the value arc, the same in both styles.
     */
    public void setForegroundColor(int color) {
        this.foregroundColor = color;
        invalidate();
    }

    /**
     * Colours of the track under the value arc.
     */
    public void setArcBackgroundColors(int dangerousColor, int normalColor) {
        this.arcBackgroundColors = new int[]{dangerousColor, normalColor};
        invalidate();
    }

    /**
     * Colours of the disc behind the arcs, also used for the graduation lines.
     */
    public void setBackgroundColors(int dangerousColor, int normalColor) {
        this.backgroundColors = new int[]{dangerousColor, normalColor};
        invalidate();
    }

    /**
     * Colours of the circle inside the arcs.
     */
    public void setCircleColors(int dangerousColor, int normalColor) {
        this.circleColors = new int[]{dangerousColor, normalColor};
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setTotalAngle(float totalAngle) {
        this.totalAngle = totalAngle;
        invalidate();
    }

    public void enableGraduation(boolean enabled) {
        this.graduationEnabled = enabled;
        invalidate();
    }

    /**
     * Rounds the ends of the arcs.
     */
    public void setRoundedEnabled(boolean enabled) {
        this.roundedEnabled = enabled;
        invalidate();
    }

    /**
     * Arc thickness: 12 dp when large (the default), 4 dp otherwise.
     */
    public void configProgressSize(boolean large) {
        this.largeProgress = large;
        invalidate();
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(boolean isDangerous) {
        if (this.isDangerous != isDangerous) {
            this.isDangerous = isDangerous;
            invalidate();
        }
    }
}
