/*
 * Draws a navigation panel: course over ground, an optional compass reading, and the current
 * position with its name, description and clock time, each inside rounded frames. Callers push the
 * display strings through setCOG, setCOMPAS and setPOSITION, and the position through
 * setLastLocation. onDraw reads those fields plus the course text and current position held by the
 * NavigationManager. cog, compas and position must be set before the first draw, because onDraw
 * calls length() on all three. Only setLastLocation calls invalidate, so after the other setters
 * the caller must request the redraw.
 */
package com.telnodor.sailfreegps.Graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import app.ads.ScreenScaler;
import app.model.AppSettings;
import app.model.LocationInfo;
import app.model.NavigationManager;

import com.telnodor.sailfreegps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FredCogPosGraph extends View {

    /**
     * Text paint. onDraw refits its size many times and switches its alignment, returning it to
     * CENTER after each left- or right-aligned run.
     */
    private Paint p = new Paint();
    /**
     * Stroke paint for every frame and for the divider line.
     */
    private Paint q = new Paint();

    private String position;
    private String cog;
    private String compas;

    private String compasText;
    private String line1;
    private String line2;
    private String timeText;

    private NavigationManager gpsState;
    private AppSettings settings;
    private ScreenScaler graphCanvas;
    private Drawable doubleClickIcon;
    private Drawable longClickIcon;

    /**
     * Length of whichever of cog and position chose the first text size.
     */
    private int textLength;

    /**
     * Shown in place of the position name and description while the current position has an empty
     * name.
     */
    private String noGpsMessage1 = new String();
    private String noGpsMessage2 = new String();
    /**
     * When false, the lower position box is not drawn and the course boxes use the whole view.
     */
    private boolean drawPosition = true;
    /**
     * Forces the compass box even when settings report the compass as enabled, as long as a
     * magnetic sensor exists.
     */
    private boolean drawCompas = false;

    public FredCogPosGraph(Context context, AttributeSet as) {
        super(context, as);
        loadDrawables(context);
    }

    /**
     * Loads the two hint icons and obtains the AppSettings and NavigationManager instances through
     * getInstance.
     */
    private void loadDrawables(Context context) {
        doubleClickIcon = ContextCompat.getDrawable(context, R.drawable.double_click);
        longClickIcon = ContextCompat.getDrawable(context, R.drawable.long_click);

        settings = AppSettings.getInstance(context);
        gpsState = NavigationManager.getInstance(context);
    }

    /**
     * Reapplied at the start of each draw, so colour changes in AppSettings show without
     * recreating the view.
     */
    public void updatePaints() {

        p.setColor(settings.getInfoColor());
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setTextAlign(Paint.Align.CENTER);

        q.setColor(settings.getRectColor());
        q.setStyle(Paint.Style.STROKE);
        q.setStrokeWidth(5);
    }

    /**
     * Replaces the NavigationManager obtained in the constructor. onDraw and the setters read
     * course text and position from whichever instance is set here.
     */
    public void setGpsState(NavigationManager gpsState) {
        this.gpsState = gpsState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Obtains the scaler for the current view size on each draw, so size changes are picked
        // up.
        graphCanvas = ScreenScaler.getInstance(getWidth(), getHeight());

        updatePaints();

        canvas.drawColor(settings.getBackColor());

        textLength = 0;

        // Sizes text from the longer of cog and position, and ties go to cog. For example, cog
        // "245" against a position string of fourteen characters picks the position string.
        if (cog.length() >= position.length()) {
            graphCanvas.fitTextSize(p, 0.8f, 0.105f, cog);
            textLength = cog.length();
        } else {
            graphCanvas.fitTextSize(p, 0.8f, 0.105f, position);
            textLength = position.length();
        }

        if (drawPosition) {
            p.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(position, getWidth() * 0.01f, getHeight() * 0.59f, p);
            p.setTextAlign(Paint.Align.CENTER);
        }


        if (settings.hasMagneticSensor() && (!settings.isCompassEnabled()) && compas.length() > textLength)
            graphCanvas.fitTextSize(p, 0.8f, 0.12f, compas);

        // Uses the two-box layout when a magnetic sensor exists and the compass is either disabled
        // in settings or forced by drawCompas. Otherwise only the course box is drawn.
        if (settings.hasMagneticSensor() && (!settings.isCompassEnabled() || drawCompas)) {

            // With the position shown, course and compass sit side by side in the top half.
            // Without it they are stacked, course in the top half and compass in the bottom half.
            if (drawPosition) {
                // The labels get the size of the longer of cog and compas, with ties going to
                // compas, so both headings match.
                if (cog.length() > compas.length()) {
                    graphCanvas.fitTextSize(p, 0.43f, 0.1f, cog);
                } else {
                    graphCanvas.fitTextSize(p, 0.43f, 0.1f, compas);
                }
                p.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(cog, getWidth() * 0.01f, getHeight() * 0.14f, p);
                canvas.drawText(compas, getWidth() * 0.51f, getHeight() * 0.14f, p);
                p.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("°", getWidth() * 0.49f, getHeight() * 0.14f, p);
                canvas.drawText("°", getWidth() * 0.99f, getHeight() * 0.14f, p);
                p.setTextAlign(Paint.Align.CENTER);

                // Sized from the fixed sample "999", so the size stays the same between frames
                // whatever reading is drawn.
                graphCanvas.fitTextSize(p, 0.45f, 0.19f, "999");

                canvas.drawText(gpsState.courseText, getWidth() * 0.25f, getHeight() * 0.41f, p);
                graphCanvas.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.01f, getWidth() * 0.49f, getHeight() * 0.47f, 20, 20, q, canvas);

                // The compass value is the radius field of the current position, rounded to a
                // whole number by %1.0f. For example, 87.6 becomes "88".
                compasText = String.format("%1.0f", gpsState.currentPosition.radius);
                graphCanvas.fitTextSize(p, 0.45f, 0.19f, "999");
                canvas.drawText(compasText, getWidth() * 0.75f, getHeight() * 0.41f, p);
                graphCanvas.drawRoundRect(getWidth() * 0.51f, getHeight() * 0.01f, getWidth() * 0.99f, getHeight() * 0.47f, 20, 20, q, canvas);
            } else {
                if (cog.length() > compas.length()) {
                    graphCanvas.fitTextSize(p, 0.8f, 0.1f, cog);
                } else {
                    graphCanvas.fitTextSize(p, 0.8f, 0.1f, compas);
                }
                p.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(cog, getWidth() * 0.01f, getHeight() * 0.14f, p);
                canvas.drawText(compas, getWidth() * 0.01f, getHeight() * 0.64f, p);
                p.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("°", getWidth() * 0.99f, getHeight() * 0.14f, p);
                canvas.drawText("°", getWidth() * 0.99f, getHeight() * 0.64f, p);
                p.setTextAlign(Paint.Align.CENTER);

                graphCanvas.fitTextSize(p, 0.9f, 0.19f, "999");

                canvas.drawText(gpsState.courseText, getWidth() * 0.5f, getHeight() * 0.41f, p);
                graphCanvas.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.01f, getWidth() * 0.99f, getHeight() * 0.47f, 20, 20, q, canvas);

                compasText = String.format("%1.0f", gpsState.currentPosition.radius);
                graphCanvas.fitTextSize(p, 0.9f, 0.19f, "999");
                canvas.drawText(compasText, getWidth() * 0.5f, getHeight() * 0.91f, p);
                graphCanvas.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.49f, getWidth() * 0.99f, getHeight() * 0.99f, 20, 20, q, canvas);
            }
        } else {
            // Single course box, using the top half when the position is shown and the whole view
            // otherwise. In the second case the text factors grow from 0.12 and 0.19 to 0.165 and
            // 0.6.
            graphCanvas.fitTextSize(p, 0.8f, drawPosition ? 0.12f : 0.165f, cog);

            p.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(cog, getWidth() * 0.01f, getHeight() * (drawPosition ? 0.14f : 0.19f), p);
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("°", getWidth() * 0.99f, getHeight() * (drawPosition ? 0.14f : 0.19f), p);
            p.setTextAlign(Paint.Align.CENTER);

            graphCanvas.fitTextSize(p, 0.8f, drawPosition ? 0.19f : 0.6f, "999");

            canvas.drawText(gpsState.courseText, getWidth() * 0.5f, getHeight() * (drawPosition ? 0.41f : 0.85f), p);
            graphCanvas.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.01f, getWidth() * 0.99f, getHeight() * (drawPosition ? 0.47f : 0.99f), 20, 20, q, canvas);

        }
        if (drawPosition) {

            // All three position lines share one size, fitted from a sample coordinate string.
            graphCanvas.fitTextSize(p, 0.75f, 0.1f, "99°55'55.5\" N");

            // An empty name marks no usable position, so the two no-GPS messages and a dashed time
            // are shown instead.
            if (gpsState.currentPosition.name.equals("")) {

                line1 = noGpsMessage1;
                line2 = noGpsMessage2;
                timeText = "--:--:--";

            } else {

                line1 = gpsState.currentPosition.name;
                line2 = gpsState.currentPosition.description;

                // The time shown is the device clock at draw time in 24-hour HH:mm:ss, not a
                // timestamp taken from the position.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

                timeText = df.format(c.getTime());
            }
            canvas.drawText(line1, getWidth() * 0.5f, getHeight() * 0.72f, p);
            canvas.drawText(line2, getWidth() * 0.5f, getHeight() * 0.845f, p);
            canvas.drawText(timeText, getWidth() * 0.5f, getHeight() * 0.97f, p);

            // Short divider under the description, spanning 40% to 60% of the width.
            canvas.drawLine(0.4f * getWidth(), getHeight() * 0.867f, getWidth() * 0.6f, getHeight() * 0.867f, q);

            graphCanvas.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.49f, getWidth() * 0.99f, getHeight() * 0.99f, 20, 20, q, canvas);

        }

        // Hint icons are drawn only when premium, each tinted with the frame colour.
        if (gpsState.isPremium()) {

            doubleClickIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(settings.getRectColor(), BlendModeCompat.SRC_ATOP));
            // The icon is a square whose side is 10% of the smaller view dimension, placed at the
            // left edge with its top at 82% of the height. For example, a 400x800 view gives a
            // 40-pixel icon from y 656 to 696.
            doubleClickIcon.setBounds((int) (getWidth() * 0), (int) (getHeight() * 0.82f),
                    (int) (getWidth() * 0 + Math.min(getWidth(), getHeight()) * 0.1f), (int) (getHeight() * 0.82f + Math.min(getWidth(), getHeight()) * 0.1f));
            doubleClickIcon.draw(canvas);

            // Long-press hint in the top-left corner, drawn only while navigating with the compass
            // enabled and a magnetic sensor present.
            if (gpsState.navigating && settings.hasMagneticSensor() && settings.isCompassEnabled()) {

                longClickIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(settings.getRectColor(), BlendModeCompat.SRC_ATOP));
                longClickIcon.setBounds((int) (getWidth() * 0), (int) (getHeight() * 0),
                        (int) (getWidth() * 0 + Math.min(getWidth(), getHeight()) * 0.1f), (int) (getHeight() * 0 + Math.min(getWidth(), getHeight()) * 0.1f));
                longClickIcon.draw(canvas);
            }

        }

        // Fixed version label at the bottom left in small text. Its LEFT alignment is reset by
        // updatePaints on the next draw.
        graphCanvas.fitTextSize(p, 0.1f, 0.03f, "5.0.4");

        p.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("V5.0.4", getWidth() * 0.02f, getHeight() * 0.97f, p);
    }

    public void setCOG(String cog) {
        this.cog = cog;
    }

    public void setCOMPAS(String compas) {
        this.compas = compas;
    }

    /**
     * Writes into the shared current position without calling invalidate, so the new value appears
     * on the next draw.
     */
    public void setCompasValue(float radius) {
        gpsState.currentPosition.radius = radius;
    }

    public void setLastLocation(LocationInfo pos) {
        // the compass value is carried over to the new location
        float rad = gpsState.currentPosition.radius;
        // The passed object itself becomes the current position, so the radius written next also
        // changes the caller's instance.
        gpsState.currentPosition = pos;
        gpsState.currentPosition.radius = rad;
        invalidate();
    }

    public void setMustDrawCompas(boolean mustDrawCompas) {
        this.drawCompas = mustDrawCompas;
    }

    public void setMustDrawPosition(boolean mustDrawPosition) {
        this.drawPosition = mustDrawPosition;
    }

    /**
     * Nothing is redrawn here; the message takes effect on the next draw while the position name
     * is empty.
     */
    public void setNoGPSMessage1(String message) {
        noGpsMessage1 = message;
    }

    public void setNoGPSMessage2(String message) {
        noGpsMessage2 = message;
    }

    public void setPOSITION(String position) {
        this.position = position;
    }
}
