/*
 * Draws a value with a title in its top-left corner inside one rounded frame. The value size is
 * fitted to subText, or to paddingString repeated once per character of mainText when subText is
 * empty. The title size is fitted to titleSample rather than to the title itself. Text and frame
 * colours are captured from AppSettings once in init, while setText and setTexts reset the
 * background to the settings colour.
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

public class FredGenericWithTitleGraph extends View {

    private Paint p = new Paint();
    private Paint q = new Paint();
    private String mainText = "    ";
    private String subText = "";
    private String titleText = "title";
    /**
     * Sample string that fixes the title size, so changes in the length of titleText do not resize
     * it.
     */
    private String titleSample = "title";
    private String paddingString = "0";
    private float alignX;
    private AppSettings settings;
    private int backgroundColor;
    private int textColor;
    private int strokeColor;
    private Paint.Align defaultAlign = Paint.Align.CENTER;
    /**
     * Shared by both fits in onDraw. Each drawText uses y from the fit right before it.
     */
    private Offsets textMetrics;

    private ScreenScaler canvasHelper;
    private String displayText;

    public FredGenericWithTitleGraph(Context context, AttributeSet as) {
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
        textColor = settings.getInfoColor();
        strokeColor = settings.getRectColor();
    }

    public void updatePaints() {
        p.setColor(textColor);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setTextAlign(defaultAlign);

        q.setColor(strokeColor);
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
     * There is no invalidate here, so the new title appears on the next draw.
     */
    public void setTitles(String title, String titleMax) {

        this.titleText = title;
        this.titleSample = titleMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvasHelper = ScreenScaler.getInstance(getWidth(), getHeight());
        updatePaints();

        canvas.drawColor(backgroundColor);

        // For example, mainText "15" with paddingString "0" samples "00".
        if (subText.equals("")) {

            displayText = new String("");

            for (int i = 0; i < mainText.length(); i++) {

                displayText = displayText + paddingString;
            }
        } else
            displayText = subText;

        canvasHelper.fitTextAndMeasure(p, 0.92f, 0.72f, displayText, textMetrics);

        // The baseline sits at 58% of the height plus half the measured y, leaving the top strip
        // for the title.
        canvas.drawText(mainText, getWidth() * alignX, getHeight() * (0.58f + textMetrics.y / 2), p);

        // LEFT stays on p until updatePaints resets the alignment at the next draw.
        p.setTextAlign(Paint.Align.LEFT);
        canvasHelper.fitTextAndMeasure(p, 0.8f, 0.2f,titleSample,textMetrics);
        canvas.drawText(titleText, getWidth() * 0.05f, getHeight() * (0.14f +textMetrics.y/2) , p);

        canvasHelper.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.01f, getWidth() * 0.99f, getHeight() * 0.99f, 20, 20, q, canvas);

    }

    /**
     * Recomputes alignX so the anchor and the paint alignment agree. Takes effect on the next
     * draw.
     */
    public void setDefaultAlign(Paint.Align align) {
        defaultAlign = align;
        updateAlignX();
    }

    public void setPaddingString(String pString) {
        paddingString = pString;
    }

    public void setText(String text1) {
        mainText = text1;
        backgroundColor = settings.getBackColor();
        invalidate();
    }
}
