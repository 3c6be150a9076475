/*
 * Draws a polyline through paired (time, value) points, then a shaded band and a horizontal line
 * at a target height, with a small circle on that line at the current time. Setters store data and
 * most of them call invalidate; onDraw recomputes all scaling on every pass from the view size and
 * the data. Values map between their minimum, pushed down by a quarter of their range, and their
 * maximum; times map between 0 and the last time. Nothing is drawn until setData has supplied
 * times, and drawing exceptions are caught and logged rather than thrown.
 */
package com.apps.paced.breathing.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.apps.paced.breathing.util.PacingUtils;

/**
 * Very simple graph implementation
 */
public class GraphView extends View {

    private float viewHeight;
    private float viewWidth;
    //Dimensions with padding removed
    private float plotHeight;
    private float plotWidth;

    /**
     * Set to 6 pixels on each draw pass and used on the top, bottom, left and right.
     */
    private float padding;
    private float paddingLeft;

    //The values and times for the coordinates making up the line
    private float[] values;
    private float[] times;

    private float maxValue;
    private float minValue;
    /**
     * setData resets both to 0 and onDraw only widens them, so the time span runs from 0 to the
     * last edge time.
     */
    private float minTime = 0;
    private float maxTime = 0;
    private float valueRange;

    /**
     * targetValue is on the value scale (vertical); currentValue is on the time scale and gives
     * the circle's horizontal position.
     */
    private float targetValue;
    private float currentValue;
    private int rectColor;

    private int lineColor;
    private int targetLineColor;
    private int circleColor;

    private Paint paint = new Paint();

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v("PacedBreathing", "Initializing graph");
    }

    /**
     * No range check: a height outside the data's value range draws the line above or below the
     * plot area.
     */
    public final void setCurrentAndTarget(float newValue, float targetChange,
            int newRectColor) {
        currentValue = newValue;
        targetValue = targetChange;
        rectColor = newRectColor;
        invalidate();
    }

    //arrays must have same length
    public final void setData(float[] newEdgeTimes, float[] newtargetValues, int color) {
        minTime = 0;
        maxTime = 0;
        this.times = newEdgeTimes;
        this.values = newtargetValues;
        this.lineColor = color;
        invalidate();
    }

    /**
     * No invalidate here; the new color shows on the next redraw.
     */
    public final void setTargetLineColor(int targetLineColor) {
        this.targetLineColor = targetLineColor;
    }

    public final void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Guards the case where setData has not yet been called.
            if (times == null) {
                Log.v("PacedBreathing", "Null line avoided onDraw");
                return;
            } else {
                padding = 6;
                paddingLeft = padding;
            }

            viewHeight = getHeight();
            viewWidth = getWidth() - 1;
            // Starting from the extreme int values makes any data value replace them on the first
            // comparison.
            float max = Integer.MIN_VALUE;
            for (int i = 0; i < values.length; i++) {
                if (values[i] > max) {
                    max = values[i];
                }
            }
            maxValue = max;

            float min = Integer.MAX_VALUE;
            for (int i = 0; i < values.length; i++) {
                if (values[i] < min) {
                    min = values[i];
                }
            }
            minValue = min;
            float range = maxValue - minValue;

            //Add extra space above and below
            maxValue += range * 0.0;
            // The top gets no margin and the bottom gets a quarter of the range, so levels 0..1
            // span -0.25..1 and level 0 sits a fifth of the plot height above the bottom.
            minValue -= range * 0.25;
            valueRange = maxValue - minValue;
            plotHeight = viewHeight - padding * 2;
            plotWidth = viewWidth - 2 * padding;
            // After setData minTime stays 0 unless the first time is negative; maxTime becomes the
            // last time, e.g. 8000.
            if (times[0] < minTime) {
                minTime = times[0];
            }

            if (times[times.length - 1] > maxTime) {
                maxTime = times[times.length - 1];
            }
            paint.setTextAlign(Paint.Align.CENTER);
            // When every value is equal, valueRange is 0, so the line is skipped instead of
            // dividing by zero.
            if (maxValue != minValue) {
                try {
                    if (times == null) {
                        Log.v("PacedBreathing", "Null line avoided");
                    } else {
                        paint.setColor(lineColor);
                        float thickness = 6;
                        paint.setStrokeWidth(thickness);
                        float prevy = 0;
                        for (int i = 0; i < values.length; i++) {
                            paint.setColor(lineColor);
                            // y is measured up from the plot bottom, then subtracted from padding
                            // + plotHeight because canvas y grows downward; with plotHeight 100,
                            // level 1 lands at 6 and level 0 at 86.
                            float y = ((values[i] - minValue) / valueRange);
                            y *= plotHeight;
                            if (i > 0) {
                                // Each segment joins the previous point to this one; x is the
                                // time's share of the time span scaled to plotWidth, offset by the
                                // left padding.
                                canvas.drawLine(paddingLeft
                                        + (times[i - 1] / (maxTime - minTime)) * plotWidth,
                                        padding - prevy + plotHeight, paddingLeft
                                        + (times[i] / (maxTime - minTime)) * plotWidth,
                                        padding - y + plotHeight, paint);

                            }
                            prevy = y;
                        }
                    }
                } catch (Exception ex) {
                    Log.v("PacedBreathing", "Graph View drawLine exception: " + ex.toString());
                    Thread.dumpStack();
                }

            }
            try {
                paint.setColor(rectColor);
                // Uses the same value-to-pixel mapping as the line, so a target of 1 sits on the
                // curve's top.
                float targety = (targetValue - minValue) / valueRange;
                targety *= plotHeight;
                targety = padding - targety + plotHeight;

                float currentx = paddingLeft + (currentValue / (maxTime - minTime)) * plotWidth;
                //shade nominal value
                if (PacingUtils.isHoneycombOrLater()) {
                    // The band fills from the target line down to the bottom padding; on older
                    // platforms only the line and circle are drawn.
                    canvas.drawRect(paddingLeft, targety, viewWidth,
                            viewHeight - padding, paint);
                }
                paint.setColor(targetLineColor);
                float targetLineThickness = 2;
                paint.setStrokeWidth(targetLineThickness);
                canvas.drawLine(paddingLeft, targety, viewWidth,
                        targety, paint);
                paint.setColor(circleColor);
                // Circle of radius 4 placed on the target line at the current time.
                canvas.drawCircle(currentx, targety, 4, paint);
            } catch (Exception ex) {
                Log.v("PacedBreathing", "Graph View drawRect exception: " + ex.toString());
                Thread.dumpStack();
            }
        } catch (Exception ex) {
            Log.v("PacedBreathing", "Graph View onDraw exception: " + ex.toString());
            Thread.dumpStack();
        }
    }

}
