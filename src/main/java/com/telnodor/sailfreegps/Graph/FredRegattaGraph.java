package com.telnodor.sailfreegps.Graph;

import app.ads.ScreenScaler;

import app.model.AppSettings;
import app.model.Offsets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two boxes side by side, each with a label row at the top and a large value below.
 */
public class FredRegattaGraph extends View {
    // Default graph properties

    private ScreenScaler textRenderer;
    private AppSettings displayPrefs;
    private int backgroundColor;
    private int padIndex;
    private Paint boundaryPaint = new Paint();
    private Paint textPaint = new Paint();
    private String leftValue = "";
    private String rightValue = "";
    // Labels for the different kind of statistics display
    private String leftLabel = "";
    private String middleLabel = "";
    private String rightLabel = "";
    private String rightLabelEnd = "";
    private String longestLeftText = "";
    private String longestRightText = "";
    /**
     * 0 means "no colour set": the value then uses the info colour. So fully transparent black
     * cannot be chosen.
     */
    private int leftColor = 0x00;
    private int rightColor = 0x00;
    private String paddedTemplate = "";
    private Offsets textBounds = new Offsets();

    private int templateLength = 0;

    public FredRegattaGraph(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.initResources(c);
    }

    /**
     * This method is to initialize the data for the display
     * =============================================================
     */
    private void initResources(Context context) {
        this.displayPrefs = AppSettings.getInstance(context);
        // Read only once here, so later background preference changes need a new view.
        this.backgroundColor = this.displayPrefs.getBackColor();
    }

    /**
     * This method is to Initialize different features of the source of drawing
     * =============================================================
     */
    public void setupPaints() {
        this.textPaint.setColor(this.displayPrefs.getInfoColor());
        this.textPaint.setStyle(Style.FILL_AND_STROKE);
        this.textPaint.setTextAlign(Align.CENTER);
        // Paint to draw the piloting box delimitation
        this.boundaryPaint.setColor(this.displayPrefs.getRectColor());
        this.boundaryPaint.setStyle(Style.STROKE);
        this.boundaryPaint.setStrokeWidth(5.0f);
    }

    /**
     * This method is to set the value of the label to display
     * =============================================================
     */
    public void setValues(String leftVal, String rightVal, int leftColorVal, int rightColorVal) {
        this.leftValue = leftVal;
        this.rightValue = rightVal;
        // Both values are sized against a string of "M"s as long as the longer value. They get the
        // same size, and their size does not shift as digit widths change.
        this.templateLength = Math.max(leftVal.length(), rightVal.length());
        this.paddedTemplate = "";
        for (this.padIndex = 0; this.padIndex < this.templateLength; this.padIndex++) {
            this.paddedTemplate += "M";
        }
        this.leftColor = leftColorVal;
        this.rightColor = rightColorVal;
        this.invalidate();
    }

    /**
     * This method is to set the label to display in the different sections of the
     * informational box
     * =============================================================
     */
    public void setLabels(String leftLabel1, String middleLabel1, String rightLabel1,
                          String rightLabelEnd1) {
        this.leftLabel = leftLabel1;
        this.middleLabel = middleLabel1;
        this.rightLabel = rightLabel1;
        this.rightLabelEnd = rightLabelEnd1;
        // Ties go to the middle label. The longer of each pair decides the shared text size for
        // that pair.
        this.longestLeftText = this.leftLabel.length() <= this.middleLabel.length() ? this.middleLabel
                : this.leftLabel;
        this.longestRightText = this.rightLabel.length() <= this.rightLabelEnd.length()
                ? this.rightLabelEnd
                : this.rightLabel;
        this.invalidate();
    }

    /**
     * This method is to draw the presentation of the interface
     * =============================================================
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.textRenderer = ScreenScaler.getInstance(getWidth(), getHeight());
        this.setupPaints();
        // Draw the default paint background
        canvas.drawColor(this.backgroundColor);

        // Draw the left and right labels with autofit and dynamic placement
        // Each label fits in its box up to the right label, which takes at most 20% of the width.
        textRenderer.fitTextSize(this.textPaint, 0.26f, 0.16f, this.longestLeftText);
        // Left and middle labels are left-aligned at 2% and 52% of the width, the start of each
        // box.
        this.textPaint.setTextAlign(Align.LEFT);
        canvas.drawText(this.leftLabel, getWidth() * 0.02f, getHeight() * 0.18f, this.textPaint);
        canvas.drawText(this.middleLabel, getWidth() * 0.52f, getHeight() * 0.18f, this.textPaint);
        // Right labels are right-aligned at 48% and 98%, the end of each box, so they sit opposite
        // the left ones.
        this.textPaint.setTextAlign(Align.RIGHT);
        textRenderer.fitTextSize(this.textPaint, 0.2f, 0.12f, this.longestRightText);
        canvas.drawText(this.rightLabel, getWidth() * 0.48f, getHeight() * 0.18f, this.textPaint);
        canvas.drawText(this.rightLabelEnd, getWidth() * 0.98f, getHeight() * 0.18f, this.textPaint);
        this.textPaint.setTextAlign(Align.CENTER);

        // Draw the values for the boat statistics
        // Identify the bigger string of the two to adapt the text size consistently
        textRenderer.fitTextAndMeasure(this.textPaint, 0.46f, 0.72f, this.paddedTemplate, this.textBounds);

        // Use the left color value
        if (leftColor != 0x00)
            this.textPaint.setColor(this.leftColor);
        canvas.drawText(this.leftValue, getWidth() * 0.25f, getHeight() * (0.58f + this.textBounds.y / 2),
                this.textPaint);

        if (rightColor != 0x00)
            this.textPaint.setColor(this.rightColor);
        else
            this.textPaint.setColor(this.displayPrefs.getInfoColor());

        // Refits the same template, so the right value gets the same size as the left.
        textRenderer.fitTextAndMeasure(this.textPaint, 0.46f, 0.72f, this.paddedTemplate, this.textBounds);
        canvas.drawText(this.rightValue, getWidth() * 0.75f, getHeight() * (0.58f + this.textBounds.y / 2),
                this.textPaint);
        // Draw the rectangle of the representation of the left and right boundaries of
        // the informative section
        textRenderer.drawRoundRect(getWidth() * 0.010f, getHeight() * .015f, getWidth() * 0.495f, getHeight() * 0.985f,
                20, 20, this.boundaryPaint, canvas);
        textRenderer.drawRoundRect(getWidth() * 0.505f, getHeight() * .015f, getWidth() * 0.990f, getHeight() * 0.985f,
                20, 20, this.boundaryPaint, canvas);
    }
}
