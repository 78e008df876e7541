/*
 * Small working replacement for the sector progress view library's ColorfulRingProgressView,
 * which no registry serves: a ring filled to setPercent's value from setStartAngle's angle;
 * animateIndeterminate spins it until stopAnimateIndeterminate.
 */
package com.timqi.sectorprogressview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ColorfulRingProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percent;
    private float startAngle;
    private ValueAnimator spinner;

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        // attrs reach only View here, so the layout's ring attributes for colours, stroke width,
        // percent and start angle have no effect. The library's view reads these and draws a
        // gradient, while this stub draws a fixed grey track and a plain red arc.
        super(context, attrs);
        float width = 12 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(width);
        track.setColor(Color.LTGRAY);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(width);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setColor(Color.rgb(211, 47, 47));
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void animateIndeterminate() {
        stopAnimateIndeterminate();
        spinner = ValueAnimator.ofFloat(0, 360);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(animation -> setStartAngle((float) animation.getAnimatedValue()));
        spinner.start();
    }

    public void stopAnimateIndeterminate() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0, 360, false, track);
        // Angle 0 is at the top of the ring.
        canvas.drawArc(oval, startAngle - 90, percent * 360 / 100, false, ring);
    }
}
