/*
 * Shows speed over ground in large type, plus boxes with trip distance and with maximum and
 * average speed. The caller sets the header text through setSOG and requests a redraw through
 * setLastLocation. onDraw reads every other value from NavigationManager and AppSettings on each
 * frame. Font sizes are fitted to placeholder strings rather than live values, so the text keeps a
 * stable size as the digits change.
 */
package com.telnodor.sailfreegps.Graph;

import app.ads.ScreenScaler;
import app.model.AppSettings;
import app.model.LocationInfo;
import app.model.NavigationManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.telnodor.sailfreegps.R;

/**
 * Speed over ground display
 *
 */
public class FredSogGraph extends View {

    private Drawable doubleClickIcon;
    private String tripText,maxText,avgText;
    /**
     * Used in turn for the maximum and then the average speed; a ValueDisplay pairs the shown text
     * with the placeholder used for sizing.
     */
    private AppSettings.ValueDisplay speedValue=new AppSettings.ValueDisplay();
    private AppSettings.ValueDisplay tripValue=new AppSettings.ValueDisplay();
    /**
     * Number of seconds of navigation before an average speed is shown.
     */
    private int averageDelayOffset;
    private double elapsedSeconds;

    private Paint strokePaint=new Paint();
    private NavigationManager navigator;
    private AppSettings settings;
    private String sogText;
    private Paint textPaint=new Paint();
    private ScreenScaler graphDrawer;

    public FredSogGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResources(context);
    }

    /**
     * Initialise data.
     * @param context
     */
    private void loadResources(Context context)
    {
      doubleClickIcon= ContextCompat.getDrawable(context,R.drawable.double_click);
      navigator=NavigationManager.getInstance(context);
      settings= AppSettings.getInstance(context);
      averageDelayOffset=getResources().getInteger(R.integer.averageDelayOffset);
      tripText=getResources().getString(R.string.pos_trip);
      maxText=getResources().getString(R.string.pos_max);
      avgText=getResources().getString(R.string.pos_avg);
      speedValue=new AppSettings.ValueDisplay();
   }

    /**
     * Called at the start of each onDraw, so colour changes in settings appear on the next redraw.
     */
    public void updatePaints() {
      textPaint.setColor(settings.getInfoColor());
      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      textPaint.setTextAlign(Paint.Align.CENTER);
      strokePaint.setColor(settings.getRectColor());
      strokePaint.setStyle(Paint.Style.STROKE);

      strokePaint.setStrokeWidth(5);
    }
  
    public void setNavigator(NavigationManager navigator) {
      this.navigator=navigator;
    }

    @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      graphDrawer= ScreenScaler.getInstance(getWidth(),getHeight());
      updatePaints();
      canvas.drawColor(settings.getBackColor());
      // The header is drawn left-aligned; the alignment is switched back to CENTER before the main
      // value is drawn.
      graphDrawer.fitTextSize(textPaint,0.8f,0.165f,sogText);
      textPaint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(sogText, getWidth()*0.01f, getHeight()* 0.17f, textPaint);

      textPaint.setTextAlign(Paint.Align.CENTER);
      // Sized to the placeholder but draws the value, so the large figure does not change size as
      // the speed changes.
      graphDrawer.fitTextSize(textPaint,0.91f,0.47f,navigator.speedDisplay.placeholder);
      canvas.drawText(navigator.speedDisplay.value, getWidth()*0.5f, getHeight()* 0.925f, textPaint);

      // The trip distance goes in the left box, with its caption at the left and its unit label
      // below it.
      settings.formatDistanceDisplay(navigator.distanceTravelled,false,tripValue);
      graphDrawer.fitTextSize(textPaint,0.20f,0.09f,tripValue.placeholder);
      canvas.drawText(tripValue.value, getWidth()*0.33f, getHeight()* 0.39f, textPaint);
      graphDrawer.fitTextSize(textPaint,0.15f,0.09f,tripText);
      canvas.drawText(tripText, getWidth()*0.12f, getHeight()* 0.33f, textPaint);
      graphDrawer.drawRoundRect(getWidth()*0.03f,getHeight()*0.23f,getWidth()*0.45f,getHeight()*0.47f,20,20,strokePaint,canvas);

      // the maximum speed is shown only after the initial fixes
      if (navigator.fixCount>navigator.speedDelayOffset) {
        // Until enough fixes have arrived, "-.-" is shown, sized as if it read "99.9".
        settings.formatSpeedDisplay(navigator.maxSpeed, speedValue);
      }
      else {
        speedValue.setValueAndPlaceholder("-.-","99.9");
      }
      graphDrawer.fitTextSize(textPaint,0.20f,0.09f,speedValue.placeholder);
      canvas.drawText(speedValue.value, getWidth()*0.83f, getHeight()* 0.44f, textPaint);
      if (navigator.navigating) {
        // Elapsed time is in milliseconds, so dividing by 1000 gives seconds. The average is
        // distanceTravelled divided by those seconds, shown only after averageDelayOffset seconds
        // so very short elapsed times are not displayed.
        elapsedSeconds=(navigator.getElapsedTime()/1000.0f);
        if (elapsedSeconds>=averageDelayOffset) {
          settings.formatSpeedDisplay(navigator.distanceTravelled/elapsedSeconds, speedValue);
        }
        else {
          speedValue.setValueAndPlaceholder("-.-","99.9");
        }
      }
      else {
        speedValue.setValueAndPlaceholder("-.-","99.9");
      }
      graphDrawer.fitTextSize(textPaint,0.20f,0.09f,speedValue.placeholder);
      canvas.drawText(speedValue.value, getWidth()*0.83f, getHeight()* 0.33f, textPaint);
      // maxText sets the caption size, and avgText is drawn at that same size.
      graphDrawer.fitTextSize(textPaint,0.15f,0.09f,maxText);
      canvas.drawText(maxText, getWidth()*0.62f, getHeight()* 0.44f, textPaint);
      canvas.drawText(avgText, getWidth()*0.62f, getHeight()* 0.33f, textPaint);
      graphDrawer.drawRoundRect(getWidth()*0.53f,getHeight()*0.23f,getWidth()*0.95f,getHeight()*0.47f,20,20,strokePaint,canvas);

      graphDrawer.fitTextSize(textPaint,0.11f,0.04f,settings.getDistanceLabel());
      textPaint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(settings.getDistanceLabel(), getWidth()*0.12f, getHeight()* 0.42f, textPaint);

      graphDrawer.fitTextSize(textPaint,0.13f,0.06f,settings.getSpeedLabel());
      // RIGHT alignment stays set when onDraw ends; the next onDraw restores CENTER through
      // updatePaints.
      textPaint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(settings.getSpeedLabel(), getWidth()*0.98f, getHeight()* 0.17f, textPaint);

      // main rect
      graphDrawer.drawRoundRect(getWidth()*0.01f,getHeight()*0.01f,getWidth()*0.99f,getHeight()*0.99f,20,20,strokePaint,canvas);

      // icon to suggest double clickZoom
      if (navigator.isPremium()) {
        doubleClickIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(settings.getRectColor(), BlendModeCompat.SRC_ATOP));
        doubleClickIcon.setBounds((int) (0 * getWidth()), (int) (0.82f * getHeight()), (int) (0 * getWidth() + Math.min(getWidth(), getHeight()) * 0.1f), (int) (0.82f * getHeight() + Math.min(getWidth(), getHeight()) * 0.1f));
        doubleClickIcon.draw(canvas);
      }
    }

    /**
     * Ignores the location passed in and only schedules a redraw.
     */
    public void setLastLocation(LocationInfo location)
    {
      invalidate();
    }

    /**
     * Stores the text without invalidating, so it appears on the next redraw.
     */
    public void setSOG(String SOG)

    {
      this.sogText=SOG;
    }
  }
