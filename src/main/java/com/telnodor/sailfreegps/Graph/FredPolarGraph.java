/*
 * Draws course history as a polar dial: each track sample's bearing (direct curve) or averageCog
 * (average curve) sets an angle, and its age sets a shrinking radius. The newest point lies on the
 * outer circle and older ones move toward the centre. onDraw refreshes the text scaler, calls
 * setupPaints for colours and dial geometry, calls drawGrid for the title, time rings, spokes,
 * heading labels and the premium-only icon, then traces both curves from newest to oldest. When
 * autoAlignCog is set, every grid and data angle is shifted by the latest averageCog so that
 * course points up. Only setNbPointToDisplay and setAutoAlignCog call invalidate.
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
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.telnodor.sailfreegps.R;

import java.util.Locale;

public class FredPolarGraph extends View {

    // Drawing components
    private int centerX;

    /**
     * Set 2 px below the view middle in setupPaints, matching the 4 px taken off the diameter.
     */
    private int centerY;

    /**
     * Shared NavigationManager; trackSamples is read on every draw, and isPremium gates the hint
     * icon.
     */
    private NavigationManager dataStore;

    /**
     * Loaded once in initResources; drawGrid tints it with the grid colour before each draw.
     */
    private Drawable iconDrawable;
    // Graph parameters
    private AppSettings displayPrefs;
    private ScreenScaler textRenderer;


    // Numeric attributes for position calculation and drawing
    private double angleRadians;
    /**
     * Rotation cached once per onDraw, after drawGrid, so the sample loop does not recompute it
     * for every point.
     */
    private double cogOffsetRadians;

    private Paint gridPaint = new Paint();
    private Paint labelPaint = new Paint(); // for the labeling of the values for which are the limits
    private Paint ringLabelPaint = new Paint(); // For the labeling of the rings in the graph
    private Paint titlePaint = new Paint();

    private Paint cogPaint = new Paint();
    private Paint cogAveragePaint = new Paint();
    /**
     * Samples spanning the outer radius to the centre; it also sets the ring spacing.
     */
    private int nbPointToDisplay = 30;

    /**
     * When true, the whole dial rotates by the latest sample's averageCog value.
     */
    private boolean autoAlignCog = false; // Measurement alignment

    /**
     * When false, only the averageCog curve is drawn.
     */
    private boolean directMeasureDisplayed = true; // Show the instant measure vs the filtered one

    public FredPolarGraph(Context c, AttributeSet attrs) {
        super(c, attrs);

        // Application components
        this.initResources(c);
    }

    /**
     * Previous and current endpoints of the direct and average polylines, reused on every draw.
     */
    private float prevCogX, curCogX, prevCogY, curCogY;
    private float prevAvgX, curAvgX, prevAvgY, curAvgY;
    private float scaleValue, scaleStep;
    private float ringLabelY;
    private int scaleIndex, ringIndex, ringCount;
    /**
     * indexOffset is the radius numerator counted down per drawn sample; indexStep is the sample
     * stride.
     */
    private int startIndex, indexStep, indexOffset;
    /**
     * A double, so spokeIndex / spokeCount divides in floating point.
     */
    private double spokeIndex;
    private double labelAngleDeg;
    private double ringAngle;
    /**
     * Outer circle rebuilt on each draw; the heading labels are laid out along it.
     */
    private Path circlePath = new Path();

    private void drawGrid(Canvas c) {
        // Title fitted to a box relative to the view size, then drawn at a fixed 20, 55 px
        // position.
        this.textRenderer.fitTextSize(this.titlePaint, 0.28f, 0.09f, this.title);
        c.drawText(this.title, 20, 55, this.titlePaint);
        // Grid representation variables
        this.scaleValue = 1;
        this.scaleStep = 1;

        // Choose the time step giving between 4 and 8 rings
        for (this.scaleIndex = 0; this.scaleIndex < TimeSteps.STEP_SECONDS.length; this.scaleIndex++) {
            // Same step search as the time axis of the linear graph: the first table entry giving
            // 4 to 8 intervals wins.
            this.scaleValue = this.nbPointToDisplay / TimeSteps.STEP_SECONDS[this.scaleIndex];
            if (4 <= this.scaleValue && this.scaleValue <= 8) {
                this.scaleStep = TimeSteps.STEP_SECONDS[this.scaleIndex];
                break;
            }
        }
        // Rings run from index 0 (the outer circle) to ringCount − 1, exclusive of ringCount.
        this.ringCount = Math.round(this.scaleValue);
        this.ringLabelY = 0;
        for (this.ringIndex = 0; this.ringIndex < this.ringCount; this.ringIndex++) {
            // Radius = D/2 × (1 − i × step / nb); e.g. D = 600, nb = 30, step = 5 puts ring 2 at
            // 200 px.
            c.drawCircle(this.centerX, this.centerY,
                    (float) ((float) (this.diameter * 0.5)
                            - this.diameter * 0.5 * (this.ringIndex * this.scaleStep) / this.nbPointToDisplay),
                    this.gridPaint);
            // The outer ring is unlabelled; each inner ring is labelled at its topmost point,
            // centreY − radius.
            if (this.ringIndex >= 1) {
                this.ringLabelY = (float) ((double) (float) this.centerY - ((float) (this.diameter * 0.5)
                        - this.diameter * 0.5 * (this.ringIndex * this.scaleStep) / this.nbPointToDisplay));
                // Same unit choice as the linear graph, always prefixed with "-" because every
                // ring is in the past.
                if (this.scaleStep >= 3600) {
                    c.drawText(String.format(Locale.US, "-%1.1fh", this.ringIndex * this.scaleStep / 3600),
                            this.centerX, this.ringLabelY, this.ringLabelPaint);
                } else if (this.scaleStep >= 60) {
                    c.drawText(String.format(Locale.US, "-%1.0fmin", this.ringIndex * this.scaleStep / 60),
                            this.centerX, this.ringLabelY, this.ringLabelPaint);
                } else if (this.scaleStep >= 30) {
                    c.drawText(String.format(Locale.US, "-%1.1fmin", this.ringIndex * this.scaleStep / 60), this.centerX,
                            this.ringLabelY, this.ringLabelPaint);
                } else {
                    c.drawText(String.format(Locale.US, "-%1.0fs", this.ringIndex * this.scaleStep), this.centerX,
                            this.ringLabelY, this.ringLabelPaint);
                }
            }
        }

        // Delimiting spokes
        for (this.spokeIndex = 1; this.spokeIndex < this.spokeCount; this.spokeIndex++) {
            // With spokeCount 6, k = 1..5 gives angles 30° apart from the vertical; each line is a
            // full diameter, so together with the bold axis they mark 12 directions. For example,
            // k = 3 is horizontal.
            this.angleRadians = (Math.PI / 2) - this.spokeIndex / this.spokeCount * Math.PI + this.getCogOffsetInRadians();
            c.drawLine((float) (this.centerX + this.diameter / 2 * Math.cos(this.angleRadians)),
                    (float) (this.centerY - this.diameter / 2 * Math.sin(this.angleRadians)),
                    (float) (this.centerX - this.diameter / 2 * Math.cos(this.angleRadians)),
                    (float) (this.centerY + this.diameter / 2 * Math.sin(this.angleRadians)), this.gridPaint);
        }
        float saveStrokeWidth = this.gridPaint.getStrokeWidth();
        // The 0/180 axis is drawn 4 px wide and rotates with the offset; the previous width is
        // restored afterwards.
        this.gridPaint.setStrokeWidth(4);
        this.angleRadians = (Math.PI / 2) + this.getCogOffsetInRadians();
        c.drawLine((float) (this.centerX + this.diameter / 2 * Math.cos(this.angleRadians)),
                (float) (this.centerY - this.diameter / 2 * Math.sin(this.angleRadians)),
                (float) (this.centerX - this.diameter / 2 * Math.cos(this.angleRadians)),
                (float) (this.centerY + this.diameter / 2 * Math.sin(this.angleRadians)), this.gridPaint);
        this.gridPaint.setStrokeWidth(saveStrokeWidth);

        this.circlePath.reset();
        // Clockwise path used as the baseline for drawTextOnPath below.
        this.circlePath.addCircle(this.centerX, this.centerY, this.diameter / 2, Path.Direction.CW);
        // Labels on the circle
        for (this.ringAngle = 120; this.ringAngle < 450; this.ringAngle += 30) {
            // The arc-length offset is radians × radius; adding 270 aligns the label with the
            // path's start point, and subtracting the offset turns labels with the dial.
            this.labelAngleDeg = ((this.ringAngle - this.getCogOffsetInDegrees()) + 270) % 360;
            c.drawTextOnPath(String.format("%1.0f", this.ringAngle % 360), this.circlePath,
                    (float) Math.toRadians(this.labelAngleDeg) * this.diameter / 2, this.labelPaint.getTextSize(),
                    this.labelPaint);
        }
        // The 90 label is drawn as two pieces, "9 " at 88.5° and " 0" at 91.5°, either side of 90.
        this.labelAngleDeg = ((88.5 - this.getCogOffsetInDegrees()) + 270) % 360;
        c.drawTextOnPath("9 ", this.circlePath, (float) Math.toRadians(this.labelAngleDeg) * this.diameter / 2,
                this.labelPaint.getTextSize(), this.labelPaint);
        this.labelAngleDeg = ((91.5 - this.getCogOffsetInDegrees()) + 270) % 360;
        c.drawTextOnPath(" 0", this.circlePath, (float) Math.toRadians(this.labelAngleDeg) * this.diameter / 2,
                this.labelPaint.getTextSize(), this.labelPaint);

        if(this.dataStore.isPremium()) {
            // Double-click hint icon
            this.iconDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(displayPrefs.getRectColor(), BlendModeCompat.SRC_ATOP));
            // Square icon of side 15% of the smaller view dimension, at the left edge, with its
            // top at 82% of the height.
            iconDrawable.setBounds((int) (getWidth() * 0), (int) (getHeight() * .82f),
                    (int) (getWidth() * 0 + Math.min(getWidth(), getHeight()) * .15f),
                    (int) (getHeight() * .82f + Math.min(getWidth(), getHeight()) * .15f));
            iconDrawable.draw(c);

        }
    }

    private void initResources(Context context) {
        iconDrawable = ContextCompat.getDrawable(context, R.drawable.double_click);
        this.displayPrefs = AppSettings.getInstance(context);
        this.dataStore = NavigationManager.getInstance(context);
    }

    private int sampleIndex;

    private String title = "";

    // Geometric parameters for the paint drawing
    private int diameter;
    /**
     * Half-turn divisions for the spokes; 6 gives 30° spacing.
     */
    private int spokeCount = 6;

    private void setupPaints() {
        // Basic styling for grid and rings
        gridPaint.setColor(this.displayPrefs.getRectColor());
        gridPaint.setStrokeWidth(2);
        gridPaint.setStyle(Style.STROKE);
        labelPaint.setColor(this.displayPrefs.getRectColor());
        labelPaint.setStyle(Style.FILL_AND_STROKE);
        labelPaint.setTextAlign(Align.CENTER);
        // Label sizes are fitted to fixed samples ("30" and "-30m"), so they stay constant from
        // draw to draw.
        this.textRenderer.fitTextSize(this.labelPaint, .05f, .05f, "30");
        this.ringLabelPaint.setColor(displayPrefs.getRectColor());
        this.ringLabelPaint.setStyle(Style.FILL_AND_STROKE);
        this.ringLabelPaint.setTextAlign(Align.CENTER);
        this.textRenderer.fitTextSize(this.ringLabelPaint, .06f, .04f, "-30m");
        this.titlePaint.setColor(this.displayPrefs.getRectColor());
        this.titlePaint.setStyle(Style.FILL_AND_STROKE);

        // Paints for the drawing part of the graph
        this.cogPaint.setColor(this.displayPrefs.getDirectColor());
        this.cogPaint.setStrokeWidth(5.0f);
        this.cogPaint.setStyle(Style.FILL_AND_STROKE);

        this.cogAveragePaint.setColor(this.displayPrefs.getAverageColor());
        this.cogAveragePaint.setStrokeWidth(5.0f);
        this.cogAveragePaint.setStyle(Style.FILL_AND_STROKE);

        // Setup drawing parameter
        this.diameter = Math.min(this.getHeight(), this.getWidth()) - 4;
        this.centerX = this.getWidth() / 2;
        this.centerY = this.getHeight() / 2 + 2;
    }

    /**
     * This method returns the offset for the different displays of the graph
     * =============================================================
     */
    private double getCogOffsetInDegrees() {
        // Setting the 0 value at the top
        if (autoAlignCog && this.dataStore.trackSamples.size() > 0) {
            // Latest averageCog; subtracting it inside π/2 − course + offset maps that course to
            // the top of the dial.
            return this.dataStore.trackSamples.get(this.dataStore.trackSamples.size() - 1).averageCog;
        }
        // No rotation when alignment is off or the track is empty.
        return 0;
    }

    /**
     * This method returns the offset conversion in radians for the different displays of the graph
     * =============================================================
     */
    private double getCogOffsetInRadians() {
        return Math.toRadians(this.getCogOffsetInDegrees());
    }

    /**
     * This method triggers the redraw of the element each time it is executed
     * =============================================================
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must precede setupPaints, which fits text with this scaler.
        this.textRenderer = ScreenScaler.getInstance(getWidth(), getHeight());

        // Sets the diameter and centre, which drawGrid and the sample loop both read.
        this.setupPaints();
        // Draw the default paint background
        canvas.drawColor(this.displayPrefs.getBackColor());
        this.drawGrid(canvas); // draw the grid
        this.cogOffsetRadians = this.getCogOffsetInRadians();
        if (this.dataStore.trackSamples != null) {
            // Keeps the newest nbPointToDisplay + 1 samples, clamped to 0.
            this.startIndex = this.dataStore.trackSamples.size() - 1 - this.nbPointToDisplay;
            if (this.startIndex < 0)
                this.startIndex = 0;
            this.prevCogX = 0;
            this.curCogX = 0;
            this.prevCogY = 0;
            this.curCogY = 0;
            if (this.dataStore.trackSamples.size() > 0) {
                if (this.directMeasureDisplayed) {
                    // Angle = π/2 − bearing + offset, with y flipped; without offset, bearing 0
                    // points up and 90 points right, so the dial runs clockwise like a compass.
                    this.angleRadians = (Math.PI / 2)
                            - Math.toRadians(
                            this.dataStore.trackSamples.get(this.dataStore.trackSamples.size() - 1).bearing)
                            + this.cogOffsetRadians;
                    // Newest sample at full radius; the zero-length line marks it with a dot.
                    this.prevCogX = (float) (this.centerX + Math.cos(this.angleRadians) * this.diameter / 2.0);
                    this.prevCogY = (float) (this.centerY - Math.sin(this.angleRadians) * this.diameter / 2.0);
                    canvas.drawLine(this.prevCogX, this.prevCogY, this.prevCogX, this.prevCogY, this.cogPaint);
                }
                // Starting point of the average course on the outer circle
                this.angleRadians = (Math.PI / 2)
                        - Math.toRadians(
                        this.dataStore.trackSamples.get(this.dataStore.trackSamples.size() - 1).averageCog)
                        + this.cogOffsetRadians;
                this.prevAvgX = (float) (this.centerX + Math.cos(this.angleRadians) * this.diameter / 2.0);
                this.prevAvgY = (float) (this.centerY - Math.sin(this.angleRadians) * this.diameter / 2.0);
                canvas.drawLine(this.prevAvgX, this.prevAvgY, this.prevAvgX, this.prevAvgY, this.cogAveragePaint);
                // The second-newest sample sits at (nb − 1)/nb of the radius, e.g. 29/30 for 30
                // points.
                this.indexOffset = this.nbPointToDisplay - 1;
                // Dividing by D/2 and again by 2 equals dividing by D, so the stride exceeds 1
                // only when samples outnumber the diameter in pixels; e.g. 1000 samples over D =
                // 400 gives 2.
                this.indexStep = (int) ((this.dataStore.trackSamples.size() - 2 - this.startIndex) / (this.diameter * 0.5) / 2);
                this.indexStep = this.indexStep >= 1 ? this.indexStep : 1;
                for (this.sampleIndex = this.dataStore.trackSamples.size() - 2; this.sampleIndex >= startIndex; this.sampleIndex -= this.indexStep) {
                    if (this.directMeasureDisplayed) {
                        this.angleRadians = Math.PI / 2
                                - Math.toRadians(this.dataStore.trackSamples.get(this.sampleIndex).bearing)
                                + this.cogOffsetRadians;
                        // Radius fraction indexOffset / nb; when fewer than nb + 1 samples exist,
                        // the trace stops before reaching the centre.
                        this.curCogX = (float) (this.centerX + Math.cos(this.angleRadians) * this.indexOffset
                                / this.nbPointToDisplay * this.diameter / 2.0);
                        this.curCogY = (float) (this.centerY - Math.sin(this.angleRadians) * this.indexOffset
                                / this.nbPointToDisplay * this.diameter / 2.0);
                        canvas.drawLine(this.prevCogX, this.prevCogY, this.curCogX, this.curCogY, this.cogPaint);
                        this.prevCogX = this.curCogX;
                        this.prevCogY = this.curCogY;
                    }
                    this.angleRadians = Math.PI / 2
                            - Math.toRadians(this.dataStore.trackSamples.get(this.sampleIndex).averageCog)
                            + this.cogOffsetRadians;
                    this.curAvgX = (float) (this.centerX + Math.cos(this.angleRadians) * this.indexOffset
                            / this.nbPointToDisplay * this.diameter / 2.0);
                    this.curAvgY = (float) (this.centerY - Math.sin(this.angleRadians) * this.indexOffset
                            / this.nbPointToDisplay * this.diameter / 2.0);
                    canvas.drawLine(this.prevAvgX, this.prevAvgY, this.curAvgX, this.curAvgY,
                            this.cogAveragePaint);
                    this.prevAvgX = this.curAvgX;
                    this.prevAvgY = this.curAvgY;
                    // Decrements in step with sampleIndex, so the radius stays proportional to
                    // each drawn sample's age.
                    this.indexOffset -= this.indexStep;
                }

            }
        }
    }

    /**
     * This method is to activate course alignment of the graph on the last
     * course value
     * =============================================================
     */
    public void setAutoAlignCog(boolean autoAlign) {
        // Rotation applies to the grid and the data alike; a redraw is requested.
        this.autoAlignCog = autoAlign;
        this.invalidate();
    }

    /**
     * This method is to activate or deactivate the direct and cog display
     * =============================================================
     */
    public void setDirectMeasureDisplayed(boolean displayed) {
        // No redraw is requested; it takes effect on the next draw.
        this.directMeasureDisplayed = displayed;
    }

    /**
     * Set the number of points to display on the graph from the last known value
     * to is given back in the past
     * =============================================================
     */
    public void setNbPointToDisplay(int nbPoints) {
        // Changes both the ring spacing and the radius per sample; a redraw is requested.
        this.nbPointToDisplay = nbPoints;
        this.invalidate(); // To be repainted as soon as possible
    }

    /**
     * This method is to change the title of the graph
     * =============================================================
     */
    public void setTitle(String newTitle) {
        // Refitted and drawn on the next draw; no redraw is requested.
        this.title = newTitle;
    }
}
