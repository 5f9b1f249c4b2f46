/*
 * Draws a value with a title at the top left and a unit at the top right, all inside one rounded
 * frame. The value is sized from subText, or from paddingString repeated once per character of
 * mainText when subText is empty. The title and unit are sized from separate sample strings, so
 * their size does not follow the text actually drawn. Colours are read from AppSettings on every
 * draw, and the background is reset to the settings colour whenever the value text changes.
 */
package com.telnodor.sailfreegps.Graph;

import app.ads.ScreenScaler;
import app.model.AppSettings;
import app.model.Offsets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FredGenericWithTitleAndUnitGraph extends View {

    private Paint p = new Paint();
    private Paint q = new Paint();
    private String mainText = "    ";
    private String subText = "";
    private String titleText = "title";
    /**
     * Sample string that fixes the title size; titleText is drawn at that size.
     */
    private String titleSample = "title";
    private String unitText = "m";
    /**
     * Sample string that fixes the unit size, fitted with a 0.1 width factor against the title's
     * 0.8.
     */
    private String unitSample = "m";
    private String paddingString = "0";
    private float alignX;
    private AppSettings settings;
    private int backgroundColor;
    private Paint.Align defaultAlign = Paint.Align.CENTER;
    /**
     * Reused by all three fits in onDraw. Each drawText reads y from the fit just before it.
     */
    private Offsets textMetrics;

    private ScreenScaler canvasHelper;
    private String displayText;

    public FredGenericWithTitleAndUnitGraph(Context context, AttributeSet as) {
        super(context, as);
        init(context);
    }

    private void updateAlignX() {
        switch (defaultAlign) {
            case LEFT:
                alignX = 0.05f;
                break;
            case RIGHT:
                alignX = 0.95f;
                break;
            case CENTER:
                alignX = 0.5f;
                break;
        }
    }

    private void init(Context context) {
        settings = AppSettings.getInstance(context);
        backgroundColor = settings.getBackColor();
        textMetrics = new Offsets();
        updateAlignX();
    }

    public void updatePaints() {
        p.setColor(settings.getInfoColor());
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setTextAlign(defaultAlign);

        q.setColor(settings.getRectColor());
        q.setStyle(Paint.Style.STROKE);
        q.setStrokeWidth(5);
    }

    public void setTexts(String t1, String t2) {
        mainText = t1;
        subText = t2;
        backgroundColor = settings.getBackColor();
        invalidate();
    }

    /**
     * titleMax and unitSample are only used for sizing and are never drawn.
     */
    public void setTitlesAndUnits(String title, String titleMax, String unit, String unitSample) {

        this.titleText = title;
        this.titleSample = titleMax;
        this.unitText = unit;
        this.unitSample = unitSample;

        invalidate();
    }

    public void setUnits(String unit, String unitSample) {
        unitText = unit;
        this.unitSample = unitSample;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvasHelper = ScreenScaler.getInstance(getWidth(), getHeight());
        updatePaints();

        canvas.drawColor(backgroundColor);

        // For example, mainText "7.3" with paddingString "0" samples "000".
        if (subText.equals("")) {

            displayText = new String("");

            for (int i = 0; i < mainText.length(); i++) {

                displayText = displayText + paddingString;
            }
        } else
            displayText = subText;

        canvasHelper.fitTextAndMeasure(p, 0.92f, 0.72f, displayText, textMetrics);

        // The value baseline sits at 58% of the height plus half the measured y. This is lower
        // than in the untitled view, leaving the top strip for the title and unit.
        canvas.drawText(mainText, getWidth() * alignX, getHeight() * (0.58f + textMetrics.y / 2), p);

        // Alignment changes made here stay on p until updatePaints resets them on the next draw.
        p.setTextAlign(Paint.Align.LEFT);
        canvasHelper.fitTextAndMeasure(p, 0.8f, 0.2f,titleSample,textMetrics);
        canvas.drawText(titleText, getWidth() * 0.05f, getHeight() * (0.14f +textMetrics.y/2) , p);
        p.setTextAlign(Paint.Align.RIGHT);
        canvasHelper.fitTextAndMeasure(p, 0.1f, 0.2f,unitSample,textMetrics);
        // Right-aligned at 95% of the width, on the same baseline fraction as the title.
        canvas.drawText(unitText, getWidth() * 0.95f, getHeight() * (0.14f +textMetrics.y/2) , p);

        canvasHelper.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.01f, getWidth() * 0.99f, getHeight() * 0.99f, 20, 20, q, canvas);

    }

    public void setDefaultAlign(Paint.Align align) {
        defaultAlign = align;
        updateAlignX();
    }

    /**
     * Used only when subText is empty; no redraw is requested here.
     */
    public void setPaddingString(String pString) {
        paddingString = pString;
    }

    public void setText(String text1) {
        mainText = text1;
        backgroundColor = settings.getBackColor();
        invalidate();
    }
}
