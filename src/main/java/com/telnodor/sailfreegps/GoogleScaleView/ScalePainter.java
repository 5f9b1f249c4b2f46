/*
 * Draws three stacked scale bars, each with its label. Each label is drawn twice: first outlined
 * with the white stroke paint, then filled in the style colour on top. The constructor sets up the
 * paints and calls measureText, which derives textHeight and barTop from the text size. Every
 * vertical position in draw is a multiple of these two values.
 */
package com.telnodor.sailfreegps.GoogleScaleView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalePainter {

    private final Paint textFillPaint = new Paint();
    private final Paint textStrokePaint = new Paint();

    private float textHeight;
    private float barTop;
    private float inset = 2f;
    private float barX = inset / 2f / 2f;

    private float textStrokeWidth = 3f;

    private final Paint barFillPaint = new Paint();
    private final Paint barBorderPaint = new Paint();

    private int scaleWidth;


    ScalePainter(int color, float fontSize, float strokeWidth, float density) {

        textFillPaint.setAntiAlias(true);
        textFillPaint.setColor(color);
        textFillPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setTextSize(fontSize);
        textFillPaint.setTextAlign(Paint.Align.LEFT);

        textStrokePaint.setAntiAlias(true);
        textStrokePaint.setColor(color);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setStrokeWidth(strokeWidth);
        // Overrides the colour set above, so the text outline is always opaque white.
        textStrokePaint.setARGB(255, 255, 255, 255);
        // Replaces the field defaults; with the 1.0 stroke width that MapScaleView passes, inset
        // is 2 and barX is 0.5.
        inset = strokeWidth * 2f;
        barX = strokeWidth / 2f;
        textStrokeWidth = 2f * density;
        textStrokePaint.setTextAlign(Paint.Align.LEFT);

        barBorderPaint.setAntiAlias(true);
        barBorderPaint.setStyle(Paint.Style.STROKE);
        barBorderPaint.setColor(Color.WHITE);
        barBorderPaint.setStrokeWidth(strokeWidth);

        barFillPaint.setAntiAlias(true);
        barFillPaint.setStyle(Paint.Style.FILL);
        barFillPaint.setColor(Color.BLACK);
        barFillPaint.setStrokeWidth(strokeWidth);

        measureText();
    }

    /**
     * Bar height is a fixed 8 px. The black fill is inset on every side, so with inset 2 it is 4
     * px tall inside the white border.
     */
    private void drawBarSegment(Canvas canvas, float segmentWidth, float segmentTop){

        float barHeight = 8;

        canvas.drawRect(barX, segmentTop,
                barX + segmentWidth, segmentTop + barHeight, barBorderPaint
        );
        canvas.drawRect(barX + inset, segmentTop + inset,
                barX + segmentWidth - inset ,
                segmentTop + barHeight - inset, barFillPaint
        );
    }

    void draw(Canvas canvas, ScaleLabels labels) {

        // Labels are null before the first measure pass. The calculator returns null for all three
        // units at once when no viewport is set, so only the first needs checking.
        if (labels == null || labels.getFirst() == null) {
            return;
        }

        ScaleLabel first = labels.getFirst();

        textStrokePaint.setStrokeWidth(textStrokeWidth);
        canvas.drawText(first.getText(), 0, textHeight, textStrokePaint);
        canvas.drawText(first.getText(), 0, textHeight, textFillPaint);
        drawBarSegment(canvas, first.getLength(), barTop);

        ScaleLabel second = labels.getSecond();

        // With textHeight 20, barTop is 30. The bars start at 30, 75 and 120, and the label
        // baselines sit at 20, 62 and 111.6.
        drawBarSegment(canvas, second.getLength(), barTop * 2.5f);
        float secondaryTextTop = barTop + textHeight * 1.6f;

        canvas.drawText(second.getText(), 0, secondaryTextTop, textStrokePaint);
        canvas.drawText(second.getText(), 0, secondaryTextTop, textFillPaint);

        ScaleLabel third = labels.getThird();

        drawBarSegment(canvas, third.getLength(), barTop * 4f);
        canvas.drawText(third.getText(), 0, secondaryTextTop * 1.8f, textStrokePaint);
        canvas.drawText(third.getText(), 0, secondaryTextTop * 1.8f, textFillPaint);
    }


    int measureHeight() {

        // Ten times the text size plus the fill paint's stroke width, which is never set here; a
        // 36 px text size gives 360.
        return (int) (10f * textFillPaint.getTextSize() + textFillPaint.getStrokeWidth());
    }

    void setScaleWidth(int scaleWidth) {

        this.scaleWidth = scaleWidth;
    }

    void measureText() {

        textStrokePaint.setTextSize(textFillPaint.getTextSize());
        textStrokePaint.setStrokeWidth(textStrokeWidth);

        Rect rect = new Rect();
        textStrokePaint.getTextBounds("1234567890kmift", 0, "1234567890kmift".length(), rect);

        textHeight = rect.height();
        // The height is measured on digits and unit letters that labels use. Bars start half a
        // text height below the first label's baseline.
        barTop = textHeight + (textHeight / 2);
    }
}
