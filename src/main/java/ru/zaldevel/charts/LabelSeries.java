package ru.zaldevel.charts;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Texts along an edge: BOTTOM centres each text under its x and ignores y; LEFT puts each text at
 * the left edge just above the height of its y.
 */
public class LabelSeries extends ChartView.Series {

    public enum Position {
        BOTTOM, LEFT
    }

    private final ArrayList<LabelPoint> points = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Position position;

    public LabelSeries(Position position, int textColor, float textSize) {
        this.position = position;
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(position == Position.BOTTOM ? Paint.Align.CENTER : Paint.Align.LEFT);
    }

    public void addPoint(LabelPoint point) {
        points.add(point);
    }

    @Override
    void draw(Canvas canvas, ChartView chart) {
        float gap = paint.getTextSize() / 4;
        for (LabelPoint p : points) {
            if (position == Position.BOTTOM) {
                canvas.drawText(p.text, p.x, chart.getHeight() - paint.getTextSize(), paint);
            } else {
                canvas.drawText(p.text, p.x + gap, chart.toY(p.y) - gap, paint);
            }
        }
    }

    public static class LabelPoint {
        final int x;
        final double y;
        final String text;

        public LabelPoint(int x, double y, String text) {
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }
}
