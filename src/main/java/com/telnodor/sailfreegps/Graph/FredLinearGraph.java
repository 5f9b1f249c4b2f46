/*
 * Draws a time-series chart of the newest track samples held by the shared NavigationManager: sog
 * and averageSog become two polylines, with the newest sample at the right edge and older samples
 * to the left. Each onDraw first derives margins from the view size, then calls updateMaxValue to
 * fix the vertical scale and setupPaints to set colours and the plot area. It then calls
 * drawGridAndLegend for the time and value grid, axis labels and legend, and finally walks the
 * samples from newest to oldest, joining each point to the one before it. Every intermediate value
 * lives in fields that are overwritten on each draw. Of the setters, only setNbPointToDisplay and
 * setAutoAlignSog call invalidate; the others take effect on the next redraw.
 */
package com.telnodor.sailfreegps.Graph;

import app.ads.ScreenScaler;
import app.ads.TimeSteps;

import app.model.AppSettings;
import app.model.NavigationManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Time-series view: plots two values per track sample (sog and averageSog) against sample age.
 * The newest sample is at the right edge and older ones extend to the left.
 */
public class FredLinearGraph extends View {

    // Graph parameters
    public NavigationManager dataStore;
    /**
     * Supplies the colours and the speed factor used for the value axis; it is resolved once in
     * initResources.
     */
    private AppSettings displayPrefs;
    /**
     * Count of empty sample slots on the left when the track is shorter than nbPointToDisplay + 1,
     * so the newest sample still lands on the right edge.
     */
    private float indexOffset;
    /**
     * Index of the oldest sample drawn, clamped to 0; a float, so pointStep's division is done in
     * floating point.
     */
    private float startIndex;
    /**
     * Replaced on every onDraw with a scaler for the current view size; setupPaints and
     * drawGridAndLegend need it set first.
     */
    private ScreenScaler textRenderer;
    // drawing padding props
    private int marginLeft;
    /**
     * One twelfth of the view height, set in onDraw; it is also the title baseline, and axis
     * labels sit at 1.7 × marginTop below the plot.
     */
    private int marginTop;
    /**
     * Side of the legend squares, in pixels (width / 70).
     */
    private int tickSize;
    /**
     * Width between the left and right margins; it is computed in setupPaints, so it is only valid
     * after that call within onDraw.
     */
    private int plotWidth;
    private int plotHeight;
    /**
     * Value mapped to the top of the plot area; 0 maps to the bottom. Set by updateMaxValue on each draw.
     */
    private double maxValue;
    // Graph objects
    private Paint gridPaint = new Paint(); // for the inner cadrant separation
    private Paint labelPaint = new Paint(); // for the labeling of the values for which are the limits
    private Paint titlePaint = new Paint(); // to draw the title
    private Paint sogPaint = new Paint();
    private Paint sogAveragePaint = new Paint();
    /**
     * Number of sample intervals spanning the plot width; the time labels count each interval as
     * one second.
     */
    private int nbPointToDisplay = 30;
    private boolean autoAlignSog = false;
    /**
     * When false, only the averageSog curve is drawn, and updateMaxValue ignores sog for the y scale.
     */
    private boolean directMeasureDisplayed = true;
    /**
     * Holds a curve paint's stroke width while legend text is drawn with zero stroke, so the
     * curves drawn later keep their 5 px width.
     */
    private float savedStrokeWidth;

    /**
     * Candidate value-grid spacings in display units, searched in this order for one giving 4 to 8
     * lines.
     */
    private float[] scaleSteps = new float[]{0.1f, 0.2f, 0.3f, 0.5f, 1f, 2f, 3f, 5f, 10f, 20f, 30f, 50f, 100f};
    private int scaleIndex;
    private float scaleValue;
    private float valueStep;
    private int valueLineIndex;
    private int valueLineCount = 5;
    private float valueLabelY;
    private float timeStep;
    private int timeLineIndex;
    private int timeLineCount = 6;
    private float timeLabelX;
    private String title = "";
    private String labelPrefix;
    private String labelSog = "";
    private String labelAverageSog = "";
    private float prevSogX;
    /**
     * Sample stride; it exceeds 1 only when there are more samples to draw than pixels across the
     * plot.
     */
    private int pointStep;
    private float prevSogY;
    private int pointIndex;
    private float curSogX;
    private float curSogY;
    private float prevAvgX;
    private float curAvgX;
    private float prevAvgY;
    private float curAvgY;
    private double lastSampleValue;

    /**
     * Layout-inflation constructor; it looks up the settings and data singletons once.
     */
    public FredLinearGraph(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.initResources(c);
    }

    /**
     * Draw the components of the grid of the graph
     * =================================================
     */
    private void drawGridAndLegend(Canvas c, float unitSpeed) {
        // Title is horizontally centred, with its baseline on the top margin.
        c.drawText(this.title, getWidth() / 2, this.marginTop, this.titlePaint);

        // Time steps
        this.scaleValue = 1;
        // timeStep defaults to 1 s, and stays so when no table entry qualifies.
        this.timeStep = 1;
        // Takes the first STEP_SECONDS entry, in table order, whose ratio gives 4 to 8 intervals;
        // e.g. with 30 points, a 5 s entry gives 6.
        for (this.scaleIndex = 0; this.scaleIndex < TimeSteps.STEP_SECONDS.length; this.scaleIndex++) {
            this.scaleValue = this.nbPointToDisplay / TimeSteps.STEP_SECONDS[this.scaleIndex];
            if (4 <= this.scaleValue && this.scaleValue <= 8) {
                this.timeStep = TimeSteps.STEP_SECONDS[this.scaleIndex];
                break;
            }
        }
        this.timeLineCount = Math.round(this.scaleValue);
        this.labelPrefix = "";
        for (this.timeLineIndex = 0; this.timeLineIndex <= this.timeLineCount; this.timeLineIndex++) {
            this.timeLabelX = this.marginLeft + this.plotWidth
                    - this.timeLineIndex * (this.timeStep / this.nbPointToDisplay) * this.plotWidth;
            c.drawLine(this.timeLabelX, this.marginTop, this.timeLabelX, this.marginTop + this.plotHeight, this.gridPaint);
            if (this.timeStep >= 3600) {
                c.drawText(
                        String.format(Locale.US, "%s%1.1fh", this.labelPrefix,
                                this.timeLineIndex * this.timeStep / 3600),
                        this.timeLabelX, 1.7f * this.marginTop + this.plotHeight, this.labelPaint);
            } else if (this.timeStep >= 60) {
                c.drawText(
                        String.format(Locale.US, "%s%1.0fmin", this.labelPrefix,
                                this.timeLineIndex * this.timeStep / 60),
                        this.timeLabelX, 1.7f * this.marginTop + this.plotHeight, this.labelPaint);
            } else if (this.timeStep >= 30) {
                c.drawText(
                        String.format(Locale.US, "%s%1.1fmin", this.labelPrefix,
                                this.timeLineIndex * this.timeStep / 60),
                        this.timeLabelX, 1.7f * this.marginTop + this.plotHeight, this.labelPaint);
            } else {
                c.drawText(
                        String.format(Locale.US, "%s%1.0fs", this.labelPrefix, this.timeLineIndex * this.timeStep),
                        this.timeLabelX, 1.7f * this.marginTop + this.plotHeight, this.labelPaint);
            }
            // Only the first label (now) is unsigned; all older ones get a minus sign.
            this.labelPrefix = "-";
        }

        // The value axis repeats the search; unitSpeed is maxValue, and multiplying by the speed
        // factor gives the top of the plot in display units.
        this.scaleValue = 1.0f / 10;
        this.valueStep = 1.0f / 10;

        for (this.scaleIndex = 0; this.scaleIndex < this.scaleSteps.length; this.scaleIndex++) {
            // Example: a top of 12 with factor 1 gives ratios 120, 60, 40, 24, 12 and then 6 at
            // step 2, so step 2 is chosen with 6 lines.
            this.scaleValue = (float) displayPrefs.getSpeedFactor() * unitSpeed
                    / this.scaleSteps[this.scaleIndex];
            if (4 <= this.scaleValue && this.scaleValue <= 8) {
                this.valueStep = this.scaleSteps[this.scaleIndex];
                break;
            }
        }
        this.valueLineCount = Math.round(this.scaleValue);
        for (this.valueLineIndex = 0; this.valueLineIndex <= this.valueLineCount; this.valueLineIndex++) {
            this.valueLabelY = this.marginTop + this.plotHeight
                    - this.valueLineIndex * (this.valueStep / ((float) displayPrefs.getSpeedFactor() * unitSpeed))
                    * this.plotHeight;
            // Rounding can add a line above the top (6.6 rounds to 7); those lines have y at or
            // above the margin and are skipped.
            if (this.valueLabelY > this.marginTop) {
                c.drawLine(this.marginLeft, this.valueLabelY, this.marginLeft + this.plotWidth, this.valueLabelY,
                        this.gridPaint);
                c.drawText(String.format(Locale.US, "%1.1f", this.valueLineIndex * this.valueStep), this.marginLeft,
                        this.valueLabelY, this.labelPaint);
            }
        }

        // Draw the labels for each curve
        this.savedStrokeWidth = this.sogPaint.getStrokeWidth();
        // Legend square for the sog curve at 55% of the plot height; the average entry sits 50 px
        // lower.
        c.drawRect(this.marginLeft, this.plotHeight * 0.55f, this.marginLeft + this.tickSize,
                this.plotHeight * 0.55f + this.tickSize, this.sogPaint);

        // fitTextSize resizes the curve paint itself; the stroke is zeroed for the text and
        // restored because onDraw draws the curves with this paint right after.
        this.textRenderer.fitTextSize(this.sogPaint, 0.17f, 0.06f, this.labelSog);
        this.sogPaint.setStrokeWidth(0f);
        c.drawText(this.labelSog, this.marginLeft + tickSize, this.plotHeight * 0.55f + tickSize, this.sogPaint);
        this.sogPaint.setStrokeWidth(this.savedStrokeWidth);

        this.savedStrokeWidth = this.sogAveragePaint.getStrokeWidth();
        c.drawRect(this.marginLeft, this.plotHeight * 0.55f + 50, this.marginLeft + this.tickSize,
                this.plotHeight * 0.55f + this.tickSize + 50, this.sogAveragePaint);
        this.textRenderer.fitTextSize(this.sogAveragePaint, 0.17f, 0.06f, this.labelAverageSog);
        this.sogAveragePaint.setStrokeWidth(0f);
        c.drawText(this.labelAverageSog, this.marginLeft + tickSize,
                this.plotHeight * 0.55f + tickSize + 50,
                this.sogAveragePaint);
        this.sogAveragePaint.setStrokeWidth(this.savedStrokeWidth);
    }

    /**
     * Initialize different features of the drawing paint source
     * =============================================================
     */
    private void setupPaints() {
        // Grid Paint
        this.gridPaint.setColor(this.displayPrefs.getRectColor());
        this.gridPaint.setStyle(Style.STROKE);
        // Labeling paint
        this.labelPaint.setColor(this.displayPrefs.getRectColor());
        this.labelPaint.setTextAlign(Align.CENTER);
        this.labelPaint.setStyle(Style.FILL_AND_STROKE);
        // Label text is sized against the sample string "30", so the size does not depend on which
        // labels are drawn.
        this.textRenderer.fitTextSize(this.labelPaint, 0.035f, 0.04f, "30");
        // Title paint
        this.titlePaint.setColor(this.displayPrefs.getRectColor());
        this.titlePaint.setStyle(Style.FILL_AND_STROKE);
        this.titlePaint.setTextAlign(Align.CENTER);
        this.textRenderer.fitTextSize(this.titlePaint, 0.6f, 0.08f, this.title);

        // Size for the description shape next to the specic description
        this.sogPaint.setColor(this.displayPrefs.getDirectColor());
        this.sogPaint.setStrokeWidth(5.0f);
        this.sogPaint.setStyle(Style.FILL_AND_STROKE);
        this.sogAveragePaint.setColor(this.displayPrefs.getAverageColor());
        this.sogAveragePaint.setStrokeWidth(5f);
        this.sogAveragePaint.setStyle(Style.FILL_AND_STROKE);

        // Size of the plotting area inside the margins
        this.plotWidth = this.getWidth() - 2 * this.marginLeft;
        this.plotHeight = this.getHeight() - 2 * this.marginTop;
    }

    /**
     * Initialize different features of the drawing graph source
     * =============================================================
     */
    private void initResources(Context context) {
        // Drawing preference application parameters
        this.displayPrefs = AppSettings.getInstance(context);
        // getContext() is the context passed to the constructor.
        this.dataStore = NavigationManager.getInstance(getContext());
    }

    /**
     * Check for the max value to display in the graph
     * =============================================================
     */
    public void updateMaxValue() {
        int i;
        // Define the maximum
        this.maxValue = .2;
        if (this.dataStore.trackSamples != null) {
            // Starts one sample earlier than the oldest sample onDraw draws (size − 1 −
            // nbPointToDisplay), clamped to 0.
            for (i = Math.max(0, this.dataStore.trackSamples.size() - this.nbPointToDisplay - 2); i < this.dataStore.trackSamples
                    .size(); i++) {
                this.maxValue = Math.max(this.maxValue, this.dataStore.trackSamples.get(i).averageSog);
                if (this.directMeasureDisplayed)
                    this.maxValue = Math.max(this.maxValue, this.dataStore.trackSamples.get(i).sog);
            }
        }
        // Add 5% of the maximum to display all the track
        this.maxValue *= 1.05;
    }

    /**
     * Update the graph when it must draw
     * =============================================================
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must run before setupPaints, which fits text sizes with this scaler.
        this.textRenderer = ScreenScaler.getInstance(getWidth(), getHeight());
        // padding properties
        this.marginLeft = (int) (this.getWidth() / 20.0f);
        this.marginTop = (int) (this.getHeight() / 12.0f);
        this.tickSize = (int) (this.getWidth() / 70.0f);
        // The scale must be known before the grid, because drawGridAndLegend labels lines from it.
        this.updateMaxValue();
        this.prevSogX = 0f;
        this.curSogX = 0;
        this.prevSogY = 0f;
        this.curSogY = 0f;
        this.setupPaints();
        // draw the default paint background
        canvas.drawColor(this.displayPrefs.getBackColor());

        this.drawGridAndLegend(canvas, (float) this.maxValue);
        if (this.dataStore.trackSamples != null) {
            // Keeps the newest nbPointToDisplay + 1 samples; e.g. 100 samples and 30 points give
            // indices 69 to 99.
            this.startIndex = this.dataStore.trackSamples.size() - 1 - this.nbPointToDisplay;
            if (this.startIndex < 0)
                this.startIndex = 0;
            if (this.dataStore.trackSamples.size() > 0) {
                if (this.directMeasureDisplayed) {
                    this.lastSampleValue = this.dataStore.trackSamples.get(this.dataStore.trackSamples.size() - 1).sog;
                    // Newest sample on the right edge; the zero-length line draws a dot there that
                    // the first segment starts from.
                    this.prevSogX = this.marginLeft + this.plotWidth;
                    this.prevSogY = (float) (this.marginTop
                            + this.plotHeight * (this.maxValue - this.lastSampleValue) / this.maxValue);
                    canvas.drawLine(this.prevSogX, this.prevSogY, this.prevSogX, this.prevSogY, this.sogPaint);
                }
                this.lastSampleValue = this.dataStore.trackSamples.get(this.dataStore.trackSamples.size() - 1).averageSog;
                this.prevAvgX = this.marginLeft + this.plotWidth;
                this.prevAvgY = (float) (this.marginTop
                        + this.plotHeight * (this.maxValue - this.lastSampleValue) / this.maxValue);
                canvas.drawLine(this.prevAvgX, this.prevAvgY, this.prevAvgX, this.prevAvgY, this.sogAveragePaint);
                // Draw the direct signal values
                this.indexOffset = 0;
                // When the size is too small to have a plot
                if (this.dataStore.trackSamples.size() < this.nbPointToDisplay + 1)
                    this.indexOffset = this.nbPointToDisplay - this.dataStore.trackSamples.size() + 1;
                // Floating-point division by plotWidth; the cast truncates, and the next line
                // raises a result of 0 to 1.
                this.pointStep = (int) ((this.dataStore.trackSamples.size() - 2 - this.startIndex) / this.plotWidth);
                this.pointStep = this.pointStep >= 1 ? this.pointStep : 1;
                // Starts at the second-newest sample, since the newest is already placed; x is
                // derived from pointIndex, so striding keeps points at their true ages.
                for (this.pointIndex = this.dataStore.trackSamples.size() - 2; this.pointIndex >= this.startIndex; this.pointIndex -= this.pointStep) {
                    if (this.directMeasureDisplayed) {
                        this.lastSampleValue = this.dataStore.trackSamples.get(this.pointIndex).sog;
                        this.curSogX = this.marginLeft + this.plotWidth * (this.pointIndex + this.indexOffset - this.startIndex)
                                / this.nbPointToDisplay;
                        this.curSogY = (float) (this.marginTop
                                + this.plotHeight * (this.maxValue - this.lastSampleValue) / this.maxValue);
                        canvas.drawLine(this.prevSogX, this.prevSogY, this.curSogX, this.curSogY, this.sogPaint);
                        this.prevSogX = this.curSogX;
                        this.prevSogY = this.curSogY;
                    }
                    this.lastSampleValue = this.dataStore.trackSamples.get(this.pointIndex).averageSog;
                    this.curAvgX = this.marginLeft + this.plotWidth * (this.pointIndex + this.indexOffset - this.startIndex)
                            / this.nbPointToDisplay;
                    this.curAvgY = (float) (this.marginTop
                            + this.plotHeight * (this.maxValue - this.lastSampleValue) / this.maxValue);
                    canvas.drawLine(this.prevAvgX, this.prevAvgY, this.curAvgX, this.curAvgY, this.sogAveragePaint);
                    this.prevAvgX = this.curAvgX;
                    this.prevAvgY = this.curAvgY;
                }
            }
        }
    }

    /**
     * Update the property - does the course measure displays auto align ?
     * =============================================================
     */
    public void setAutoAlignSog(boolean autoAlign) {
        // Stored value; a redraw is requested.
        this.autoAlignSog = autoAlign;
        this.invalidate();
    }

    /**
     * Update the property - does the course measure displays ?
     * =============================================================
     */
    public void setDirectMeasureDisplayed(boolean s) {
        // No redraw is requested; both onDraw and updateMaxValue read this on the next draw.
        this.directMeasureDisplayed = s;
    }

    /**
     * Update the label for the average of the measure
     * =============================================================
     */
    public void setLabelAverageSog(String s) {
        this.labelAverageSog = s;
    }

    /**
     * Update the label of the measure
     * =============================================================
     */
    public void setLabelSog(String s) {
        this.labelSog = s;
    }

    /**
     * Update the property - number of points for the display
     * =============================================================
     */
    public void setNbPointToDisplay(int n) {
        // Changes both the horizontal span and the time grid; a redraw is requested.
        this.nbPointToDisplay = n;
        this.invalidate();
    }

    /**
     * Update the title displayed in the graph
     * =============================================================
     */
    public void setTitle(String s) {
        // The new title is refitted by setupPaints on the next draw.
        this.title = s;
    }
}
