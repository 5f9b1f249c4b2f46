package com.telnodor.sailfreegps.GoogleScaleView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Map Scale View for SailfreeGPS
 *
 * This view displays a dynamic scale information depending on the zoom level and the latitude.
 */
public class MapScaleView extends View {

    /**
     * Each unit gets its own label and bar row, in this order.
     */
    public enum DistanceUnit {
        METERS, MILES, NM
    }

    private final ScaleCalculator calculator;
    private final ScalePainter painter;

    private final int minWidth;
    private ScaleLabels labels;

    public MapScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;

        calculator = new ScaleCalculator(density);

        StyleAttributes style = new StyleAttributes(context, attrs);
        painter = new ScalePainter(style.color, style.textSize, 1.0f, density);

        minWidth = style.minWidth;
    }


    /**
     * Returns the minimum height that is needed for the scaleview to
     * display all elements.
     */
    private int measureScaleHeight() {

        return painter.measureHeight();
    }


    private int getMinWidth() {
        return minWidth;
    }


    /**
     * Resolves the measured size of this view from the provided parameters.
     *
     * @param minSize  Absolute minimum size of the view
     * @param measureSpec Size of the view provided by the parent
     * @return The view's measured size
     */
    private int resolveMeasuredSize(int minSize, int measureSpec) {

        // With EXACTLY the parent's size wins. With AT_MOST the result is the smaller of minSize
        // and the limit. With UNSPECIFIED it is minSize.
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }

        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(minSize, size);
        }

        return minSize;
    }

    private void updateScale() {

        // Each label is null until setZoom supplies a valid viewport; the painter then draws
        // nothing.
        ScaleLabel meters = calculator.createLabels(DistanceUnit.METERS);
        ScaleLabel miles = calculator.createLabels(DistanceUnit.MILES);
        ScaleLabel nm = calculator.createLabels(DistanceUnit.NM);

        labels = new ScaleLabels(meters, miles, nm);
        invalidate();
    }


    /**
     * The calculator uses the first value as a zoom level (a power-of-two exponent) and the second
     * as a latitude in degrees.
     */
    public void setZoom(float zoom, double latitude) {

        calculator.setViewport(zoom, latitude);
        updateScale();
    }

    @Override
    public void onDraw(Canvas canvas) {

        painter.draw(canvas, labels);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int usedWidth = resolveMeasuredSize(getMinWidth(), widthMeasureSpec);
        int usedHeight = resolveMeasuredSize(measureScaleHeight(), heightMeasureSpec);

        // The measured width caps the bar length in pixels. It must be set before updateScale so
        // the labels fit the new width.
        calculator.setMaxBarLength(usedWidth);
        painter.setScaleWidth(usedWidth);

        updateScale();
        setMeasuredDimension(usedWidth, usedHeight);
    }
}
