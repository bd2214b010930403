package ru.zaldevel.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws series over evenly spaced horizontal grid lines. X values are pixels inside the view; Y
 * values are mapped from the range set by setRangeY onto the plot area, which leaves room above
 * for point values and below for the bottom labels.
 */
public class ChartView extends View {

    private static final int GRID_LINES = 3;
    private static final float MARGIN_SP = 32;

    private final ArrayList<Series> series = new ArrayList<>();
    private final Paint gridPaint = new Paint();
    private final float margin;
    /**
     * 0 means the width the parent offers.
     */
    private int chartWidth = 0;
    private double minY = 0;
    private double maxY = 1;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.LTGRAY);
        margin = MARGIN_SP * getResources().getDisplayMetrics().scaledDensity;
    }

    public void setChartWidth(int width) {
        chartWidth = width;
    }

    /**
     * The grid lines between the bottom and top lines of the range.
     */
    public int getGridLinesVertical() {
        return GRID_LINES;
    }

    public void clearSeries() {
        series.clear();
    }

    public void addSeries(Series s) {
        series.add(s);
    }

    public void setRangeY(double min, double max) {
        minY = min;
        maxY = max;
    }

    public void update() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(chartWidth > 0 ? chartWidth : MeasureSpec.getSize(widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * An empty range puts every value in the middle.
     */
    float toY(double value) {
        float top = margin;
        float bottom = getHeight() - margin;
        if (maxY == minY) return (top + bottom) / 2;
        return (float) (bottom - (value - minY) / (maxY - minY) * (bottom - top));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i <= GRID_LINES + 1; i++) {
            float y = toY(minY + i * (maxY - minY) / (GRID_LINES + 1));
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
        for (Series s : series) {
            s.draw(canvas, this);
        }
    }

    /**
     * What a chart draws; it draws itself in the chart's coordinates.
     */
    public abstract static class Series {
        abstract void draw(Canvas canvas, ChartView chart);
    }
}
