// Stand-in for MPAndroidChart 3.0.x LineChart, for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Draws its data sets as lines between the entries, scaled to the view, with the axis labels and
 * entry values from the formatters and a legend of the data set labels below.
 */
public class LineChart extends View {
    /** Values are written next to the entries only up to this many entries, as they would overlap. */
    private static final int MAX_VALUES_DRAWN = 100;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("0.#");
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /** The ranges are read from the data at every draw, so this only redraws. */
    public void notifyDataSetChanged() {
        // MPAndroidChart's notifyDataSetChanged recalculates the ranges but does not redraw, so
        // callers there also call invalidate(); this stub only redraws.
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        float[] xLabels = xAxis.getLabelValues();
        float[] yLabels = axisLeft.getLabelValues();

        // content area: room for the y labels on the left, x labels outside, the legend below
        paint.setTextSize(dp(axisLeft.getTextSize()));
        float yLabelWidth = 0;
        for (float v : yLabels) yLabelWidth = Math.max(yLabelWidth, paint.measureText(label(axisLeft, v)));
        float xTextHeight = dp(xAxis.getTextSize()) * 1.2f;
        float legendHeight = dp(20);
        XAxis.XAxisPosition xPos = xAxis.getPosition();
        boolean yOutside = axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float left = dp(8) + (yOutside ? yLabelWidth + dp(4) : 0);
        float top = dp(8) + (xPos == XAxis.XAxisPosition.TOP || xPos == XAxis.XAxisPosition.BOTH_SIDED ? xTextHeight : 0);
        float right = getWidth() - dp(8);
        float bottom = getHeight() - legendHeight
                - (xPos == XAxis.XAxisPosition.BOTTOM || xPos == XAxis.XAxisPosition.BOTH_SIDED ? xTextHeight : 0);
        viewPortHandler.setContentRect(left, top, right, bottom);
        RectF c = viewPortHandler.getContentRect();

        // grid, axis lines and labels
        paint.setStrokeWidth(dp(1));
        for (float v : yLabels) {
            float y = py(v);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(c.left, y, c.right, y, paint);
            }
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(yOutside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(label(axisLeft, v), yOutside ? c.left - dp(4) : c.left + dp(4), y + paint.getTextSize() / 3, paint);
        }
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        boolean xAtTop = xPos == XAxis.XAxisPosition.TOP || xPos == XAxis.XAxisPosition.TOP_INSIDE;
        for (float v : xLabels) {
            float x = px(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, c.top, x, c.bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            String text = label(xAxis, v);
            if (xPos == XAxis.XAxisPosition.TOP || xPos == XAxis.XAxisPosition.BOTH_SIDED) canvas.drawText(text, x, c.top - dp(4), paint);
            if (xPos == XAxis.XAxisPosition.TOP_INSIDE) canvas.drawText(text, x, c.top + xTextHeight, paint);
            if (xPos == XAxis.XAxisPosition.BOTTOM || xPos == XAxis.XAxisPosition.BOTH_SIDED) canvas.drawText(text, x, c.bottom + xTextHeight, paint);
            if (xPos == XAxis.XAxisPosition.BOTTOM_INSIDE) canvas.drawText(text, x, c.bottom - dp(4), paint);
        }
        paint.setColor(Color.GRAY);
        if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(c.left, xAtTop ? c.top : c.bottom, c.right, xAtTop ? c.top : c.bottom, paint);
        if (axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);

        // data sets, their values and the legend
        boolean drawValues = data.getEntryCount() <= MAX_VALUES_DRAWN;
        float legendX = dp(8);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) path.moveTo(px(e.getX()), py(e.getY()));
                else path.lineTo(px(e.getX()), py(e.getY()));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(9));
            IValueFormatter formatter = set.getValueFormatter();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(px(e.getX()), py(e.getY()), dp(4), paint);
                }
                String text = formatter != null ? formatter.getFormattedValue(e.getY(), e, s, viewPortHandler) : valueFormat.format(e.getY());
                if (drawValues && !text.isEmpty()) {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(text, px(e.getX()), py(e.getY()) - dp(5), paint);
                }
            }
            float legendY = getHeight() - legendHeight / 2;
            paint.setColor(set.getColor());
            canvas.drawRect(legendX, legendY - dp(4), legendX + dp(8), legendY + dp(4), paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(11));
            paint.setTextAlign(Paint.Align.LEFT);
            String name = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(name, legendX + dp(12), legendY + dp(4), paint);
            legendX += dp(24) + paint.measureText(name);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }

    private String label(AxisBase axis, float value) {
        return axis.getValueFormatter().getFormattedValue(value, axis);
    }

    private float px(float x) {
        RectF c = viewPortHandler.getContentRect();
        return c.left + (x - xAxis.getAxisMinimum()) / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * c.width();
    }

    private float py(float y) {
        RectF c = viewPortHandler.getContentRect();
        return c.bottom - (y - axisLeft.getAxisMinimum()) / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * c.height();
    }
}
