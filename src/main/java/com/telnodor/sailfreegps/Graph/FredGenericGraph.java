/*
 * Draws one value string, centred or aligned, in a single rounded frame, with the text size fitted
 * to a sample string rather than to the value itself. The sample is subText when set, or otherwise
 * paddingString repeated once per character of mainText; setPaddedText builds subText from a
 * padding pattern. Text and frame colours are captured from AppSettings in init and changed only
 * through setColors. setText, setTexts and setPaddedText reset the background to the settings
 * colour, while setTextAndColor sets it directly.
 */
package com.telnodor.sailfreegps.Graph;

import app.ads.ScreenScaler;
import app.model.AppSettings;
import app.model.Offsets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FredGenericGraph extends View {

    private Paint p = new Paint();
    private Paint q = new Paint();
    private String mainText = "    ";
    private String text;
    private String subText = "";
    private String paddingString = "0";
    /**
     * Horizontal anchor as a fraction of the width, derived from defaultAlign by updateAlignX.
     */
    private float alignX;
    private AppSettings settings;
    private int segmentLength;
    private int backgroundColor;
    private int textColor;
    private int strokeColor;
    private Paint.Align defaultAlign = Paint.Align.CENTER;
    private Offsets textMetrics;

    public FredGenericGraph(Context context, AttributeSet as) {
        super(context, as);
        init(context);
    }

    /**
     * Must run after every change to defaultAlign, so the anchor matches the paint alignment set
     * in updatePaints.
     */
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

    /**
     * The background stays red until a text setter resets it. No redraw is requested here.
     */
    public void setErrorColor() {
        backgroundColor = Color.RED;
    }

    /**
     * Applied by updatePaints on the next draw; there is no invalidate here.
     */
    public void setColors(int textColor, int strokeColor) {
        this.textColor = textColor;
        this.strokeColor = strokeColor;
    }

    public void setTexts(String t1, String t2) {

        mainText = t1;

        subText = t2;
        backgroundColor = settings.getBackColor();
        invalidate();
    }

    /**
     * The paddingString argument only shapes subText. The field of the same name, which onDraw
     * uses, is left untouched.
     */
    public void setPaddedText(String t1, String paddingString, int textLength) {

        if (!"".equals(t1)) {
            mainText = t1;
        } else {
            mainText = "   ";
        }

        int i;

        segmentLength = Math.max(1, paddingString.length());

        subText = paddingString;

        // A long pattern is doubled and then cut to textLength. The cut always fits, because
        // segmentLength > textLength/2 gives at least textLength+1 characters. For example, "88"
        // with textLength 3 gives "888".
        if (segmentLength > textLength / 2) {
            subText = subText + paddingString;
            subText = subText.substring(0, textLength);
        } else {
            // A short pattern is repeated and then cut to textLength/2. For example, "0" with
            // textLength 6 gives seven zeros, cut to "000".
            for (i = 0; i < textLength / segmentLength; i++) {
                subText = subText + paddingString;
            }
            if (subText.length() > textLength / 2)
                subText = subText.substring(0, textLength / 2);
        }
        backgroundColor = settings.getBackColor();
        invalidate();
    }

    public void setTextAndColor(String text1, String text2, int color) {

        mainText = text1;
        subText = text2;

        backgroundColor = color;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ScreenScaler graphCanvas = ScreenScaler.getInstance(getWidth(), getHeight());

        updatePaints();

        canvas.drawColor(backgroundColor);

        // For example, mainText "12.5" with paddingString "0" samples "0000", so the size depends
        // only on the length of mainText.
        if (subText.equals("")) {

            text = new String("");

            for (int i = 0; i < mainText.length(); i++) {
                text = text + paddingString;
            }
        } else {
            text = subText;
        }


        graphCanvas.fitTextAndMeasure(p, 0.92f, 0.92f, text ,textMetrics );

        // The baseline sits at 48% of the height, pushed down by half of textMetrics.y as filled
        // by the fit above.
        canvas.drawText(mainText, getWidth() * alignX, getHeight() * (0.48f + textMetrics.y / 2), p);

        graphCanvas.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.01f, getWidth() * 0.99f, getHeight() * 0.99f, 20, 20, q, canvas);
    }

    /**
     * Takes effect on the next draw; there is no invalidate here.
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
