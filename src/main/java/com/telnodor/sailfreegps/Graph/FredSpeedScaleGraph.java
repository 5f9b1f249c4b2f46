/*
 * Draws a legend of coloured speed bands: sliceCount blocks in a vertical stack or a row, with
 * speed labels at the block boundaries. setScaleValues supplies one boundary value per slice plus
 * a top value and triggers a redraw; setHorizontalOrientation switches between the two layouts.
 * sliceCount must not exceed the seven colours in sliceColors, and scaleValues must hold at least
 * sliceCount entries.
 */
package com.telnodor.sailfreegps.Graph;

import app.ads.ScreenScaler;
import app.model.AppSettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telnodor.sailfreegps.R;

/**
 * Drawable Speed scale.
 *
 */
public class FredSpeedScaleGraph extends View {

    /**
     * When true, the blocks stack top to bottom with labels on the right; when false, they run
     * left to right with labels underneath.
     */
    private boolean horizontal=true;
    private int[] sliceColors;
    private int labelIndex;
    /**
     * A double, so the block position divisions are done in floating point.
     */
    private double drawIndex;
    private int sliceCount;
    private Paint fillPaint;
    private Paint textPaint;
    private double[] scaleValues;
    private double topValue;
    private ScreenScaler graphDrawer;
    private double margin;
    private AppSettings.ValueDisplay labelValue;

    private AppSettings settings;

    public FredSpeedScaleGraph (Context context, AttributeSet attrs) {
        super(context, attrs);
        sliceColors=new int[]{ContextCompat.getColor(getContext(),R.color.speed0),
                ContextCompat.getColor(getContext(),R.color.speed1), ContextCompat.getColor(getContext(),R.color.speed2),
                ContextCompat.getColor(getContext(),R.color.speed3), ContextCompat.getColor(getContext(),R.color.speed4),
                ContextCompat.getColor(getContext(),R.color.speed5), ContextCompat.getColor(getContext(),R.color.speed6)};
        // Read from resources at construction and can be changed later through setSlice.
        sliceCount=getResources().getInteger(R.integer.colorSlice);
        fillPaint =new Paint();
        textPaint =new Paint();
        labelValue=new AppSettings.ValueDisplay();

        loadSettings(context);
    }

    private void loadSettings(Context context)
    {
        settings=AppSettings.getInstance(context);
    }

    public void setScaleValues(double[] values,double topValue)
    {
        // Keeps the caller's array reference, so later changes to that array appear on the next
        // redraw.
        scaleValues=values;
        this.topValue =topValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        graphDrawer= ScreenScaler.getInstance(getWidth(),getHeight());

        //draw the colour bars 
        margin=0.04f;
        for (drawIndex =0; drawIndex <sliceCount; drawIndex++) {
            if (horizontal) {
                // The stacked layout reverses the colours, so with seven slices drawIndex 0 uses
                // colour 6 at the top; each block is (1 − 0.08)·height/7 tall.
                fillPaint.setColor(sliceColors[(int) (sliceCount - drawIndex - 1)]);
                canvas.drawRect((float)(getWidth()*margin),(float)(getHeight()*margin+getHeight()*(1-2*margin)*drawIndex/sliceCount),getWidth()*0.4f,(float)(getHeight()*margin+getHeight()*(1-2*margin)*(drawIndex +1)/sliceCount),fillPaint);
            }
            else {
                fillPaint.setColor(sliceColors[(int) drawIndex]);
                canvas.drawRect((float)(getWidth() * margin+getWidth()*(1-2*margin)*drawIndex/sliceCount), (float)(getHeight() * margin), (float)(getWidth() * margin+getWidth()*(1-2*margin)*(drawIndex +1)/sliceCount), getHeight()*0.4f, fillPaint);
            }
        }

        textPaint.setColor(settings.getInfoColor());
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // draw text labels
        if (scaleValues!=null) {
            settings.formatSpeedDisplay(topValue,labelValue);
            if (horizontal) {
                graphDrawer.fitTextSize(textPaint,0.5f,1.0f,labelValue.placeholder);
                // In the stacked layout the top value goes at the bottom margin; in the row layout
                // it goes at the left margin.
                canvas.drawText(labelValue.value, getWidth() * (0.75f), (float)(getHeight() * (1-margin)), textPaint);
            }
            else {
                graphDrawer.fitTextSize(textPaint,1.0f/sliceCount,0.3f,labelValue.placeholder);
                canvas.drawText(labelValue.value, (float)(getWidth() * margin), getHeight() * (0.9f), textPaint);
            }
            for (labelIndex =0; labelIndex < sliceCount; labelIndex++) {
                if (horizontal) {
                    // The values are read in reverse to match the reversed colours, and each label
                    // sits at the top edge of its block.
                    settings.formatSpeedDisplay(scaleValues[sliceCount - labelIndex - 1],labelValue);
                    graphDrawer.fitTextSize(textPaint,0.5f,1.0f,labelValue.placeholder);
                    canvas.drawText(labelValue.value, getWidth() * (0.75f), (float)(getHeight() * margin+getHeight()*(1-2*margin) * labelIndex / sliceCount), textPaint);
                } else {
                    if (scaleValues!=null) {
                        settings.formatSpeedDisplay(scaleValues[labelIndex], labelValue);
                        graphDrawer.fitTextSize(textPaint,1.0f/sliceCount,0.3f,labelValue.placeholder);
                        // Each label sits at the right end of its block, hence labelIndex + 1.
                        canvas.drawText(labelValue.value, (float)(getWidth() * margin+getWidth()*(1-2*margin) * (labelIndex+1) / sliceCount), getHeight() * (0.9f), textPaint);
                    }
                }
            }
        }
    }

    public void setHorizontalOrientation(boolean horizontal) {
        this.horizontal =horizontal;
        invalidate();
    }

    /**
     * Does not invalidate, and the value must stay within the seven entries of sliceColors.
     */
    public void setSlice(int sliceCount) {
        this.sliceCount = sliceCount;
    }
}
