/*
 * Draws one polyline series for ChartView. Points are kept in the order they were added, each
 * segment joins two consecutive points, and every y passes through chart.toY, so the series
 * follows the chart's current range and height at each draw. All segments are drawn before any
 * point, so the circles and value texts cover the line ends.
 */
package ru.zaldevel.charts;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * A line through its points in order. Each point is a hollow circle with its value, formatted by
 * valueFormat, above it.
 */
public class LinearSeries extends ChartView.Series {

    private final ArrayList<LinearPoint> points = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final String valueFormat;

    public LinearSeries(int lineColor, float lineWidth, int backgroundColor, float textSize, String valueFormat) {
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(backgroundColor);
        textPaint.setColor(lineColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Circle size follows the line width. For example, a width of 3 gives a radius of 6, and
        // the value text sits 12 px above the point's centre.
        radius = lineWidth * 2;
        this.valueFormat = valueFormat;
    }

    public void addPoint(LinearPoint point) {
        points.add(point);
    }

    @Override
    void draw(Canvas canvas, ChartView chart) {
        // Starting at 1 pairs each point with the one before it, so an empty series or a single
        // point draws no segment.
        for (int i = 1; i < points.size(); i++) {
            LinearPoint a = points.get(i - 1);
            LinearPoint b = points.get(i);
            canvas.drawLine(a.x, chart.toY(a.y), b.x, chart.toY(b.y), linePaint);
        }
        for (LinearPoint p : points) {
            float y = chart.toY(p.y);
            // The fill is drawn first in the background colour and hides the line under the point.
            // The outline is then drawn on top with the same radius, which gives the hollow look.
            canvas.drawCircle(p.x, y, radius, fillPaint);
            canvas.drawCircle(p.x, y, radius, linePaint);
            // The value is formatted in the default locale. valueFormat must accept one double
            // argument, as "%.1f" does, or String.format throws.
            canvas.drawText(String.format(valueFormat, p.y), p.x, y - radius * 2, textPaint);
        }
    }

    public static class LinearPoint {
        final int x;
        final double y;

        public LinearPoint(int x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
