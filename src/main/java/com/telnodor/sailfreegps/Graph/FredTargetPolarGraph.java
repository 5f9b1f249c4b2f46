/*
 * Draws a polar dial centred in the view and rotated so that a reference bearing points up: the
 * current heading, or the target's bearing once setAutoAlignTarget(true) is set. Each onDraw
 * fetches a ScreenScaler, recomputes paints and geometry in setupPaintsAndSize, and draws rings,
 * spokes and degree labels in drawDial. It then fills an outline built from the points table, and
 * while a target is valid and navigation is running it places the target icon, an arrow and the
 * distance along the target's bearing. Bearing-to-screen conversions go through headingRadians,
 * toRelativeDegrees and toAbsoluteRadians, which read the reference bearing from NavigationManager
 * on every call. Premium users also see tack sectors and a double-click hint icon.
 */
package com.telnodor.sailfreegps.Graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import app.ads.ScreenScaler;
import app.model.AppSettings;
import app.model.NavigationManager;

import com.telnodor.sailfreegps.R;

import java.util.ArrayList;

public class FredTargetPolarGraph extends View {

	/**
	 * Loaded from iconResId on the first setupPaintsAndSize call and kept from then on.
	 */
	private Drawable targetIcon;
	private Drawable doubleClickIcon;
	private int iconResId;
	private Context context;
	private float centerX;
	private float centerY;
	private Paint fillPaint = new Paint();
	private Paint bandPaint = new Paint();
	private Paint arrowPaint = new Paint();
	private Paint gridPaint = new Paint();
	private Paint degreeTextPaint = new Paint();
	private Paint valueTextPaint = new Paint();
	private Paint axisPaint = new Paint();
	private Paint headingTextPaint = new Paint();
	private Paint sweepPaint = new Paint();
	/**
	 * The geometry fields are recomputed from the view size on each draw: for a 600 px diameter,
	 * plotScale is 90, pointRadius 27 and arrowRadius 264.
	 */
	private float plotScale;
	private float arrowRadius;
	/**
	 * Raw list of Pair<Double, Double> entries, read back with casts in onDraw: first is a
	 * fraction of plotScale, second an angle in degrees from the heading on one side.
	 */
	private ArrayList points = new ArrayList();
	private Path arrowPath = new Path();
	private ScreenScaler textRenderer;
	private float tailScale;
	private float rightTipX;
	private float rightTipY;
	private float leftTipX;
	private float leftTipY;
	private float arrowAngle;
	private boolean showSailEfficiency;
	private float tipScale;
	private float targetDx;
	private float targetDy;
	private float targetDistance;
	private float pointRadius;
	private double labelAngle;
	private int diameter;
	private float lastX;
	private float lastY;
	private double spokeAngle;
	/**
	 * Scratch value shared by toRelativeDegrees and toAbsoluteRadians; every call overwrites it.
	 */
	private double resultAngle;
	private int ringIndex;
	private int radialCount;
	private int ringCount;
	private double spokeIndex;
	private float savedStrokeWidth;
	private Path polygonPath = new Path();
	/**
	 * Field initialisers run inside the constructor after super(), so getContext() already returns
	 * the view's context here.
	 */
	private NavigationManager navData = NavigationManager.getInstance(getContext());
	private boolean autoAlignTarget = false;
	private AppSettings settings = AppSettings.getInstance(getContext());

	public FredTargetPolarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	/**
	 * Relies on setupPaintsAndSize having run first for the centre, the diameter and the styles of
	 * sweepPaint and gridPaint.
	 */
	private void drawDial(Canvas canvas) {

		// Boat tack
		if (navData.isPremium()) {
			// Android measures arc angles clockwise from 3 o'clock, so 270 is 12 o'clock. With
			// auto-align off, green starts at 270 and sweeps the tack angle clockwise; red starts
			// at 630 minus the tack angle (585, i.e. 225, for a 45° tack) and ends at 12 o'clock.
			// Each colour is drawn once as a thin wedge to the centre and again as a 20 px rim
			// arc.
			sweepPaint.setStrokeWidth(3f);

			sweepPaint.setColor(Color.GREEN);
			canvas.drawArc(centerX - diameter / 2, centerY - diameter / 2, centerX + diameter / 2, centerY + diameter
					/ 2, (float) toRelativeDegrees(navData.currentPosition.location.getBearing() + 270), settings
					.getTackAngle(), true, sweepPaint);

			sweepPaint.setColor(Color.RED);
			canvas.drawArc(centerX - diameter / 2, centerY - diameter / 2, centerX + diameter / 2, centerY + diameter
					/ 2, (float) toRelativeDegrees(navData.currentPosition.location.getBearing() + 630 - settings.getTackAngle()),
					settings.getTackAngle(), true, sweepPaint);

			sweepPaint.setStrokeWidth(20f);

			sweepPaint.setColor(Color.GREEN);
			canvas.drawArc(centerX - diameter / 2, centerY - diameter / 2, centerX + diameter / 2, centerY + diameter
					/ 2, (float) toRelativeDegrees(navData.currentPosition.location.getBearing() + 270), settings
					.getTackAngle(), false, sweepPaint);

			sweepPaint.setColor(Color.RED);
			canvas.drawArc(centerX - diameter / 2, centerY - diameter / 2, centerX + diameter / 2, centerY + diameter
					/ 2, (float) toRelativeDegrees(navData.currentPosition.location.getBearing() + 630 - settings.getTackAngle()),
					settings.getTackAngle(), false, sweepPaint);
		}

		// Circles
		ringCount = 5;
		// Six circles at 0, 10, 20, 30, 40 and 50% of the diameter; the one at index 0 has radius
		// zero.
		for (ringIndex = 0; ringIndex <= ringCount; ringIndex++)
			canvas.drawCircle(centerX, centerY, (float) (diameter * .5 * ringIndex / ringCount), gridPaint);

		// Radial lines
		radialCount = 6;
		// k = 1..5 gives 60, 30, 0, −30 and −60 degrees before rotation; each line crosses the
		// whole dial, so together with the main axis a line runs every 30°.
		for (spokeIndex = 1; spokeIndex < radialCount; spokeIndex++) {
			spokeAngle = Math.PI / 2 - (spokeIndex / radialCount) * Math.PI;
			canvas.drawLine((float) (centerX + (diameter / 2) * Math.cos(toAbsoluteRadians((spokeAngle)))),
					(float) (centerY - (diameter / 2) * Math.sin(toAbsoluteRadians(spokeAngle))), (float) (centerX - (diameter / 2)
							* Math.cos(toAbsoluteRadians(spokeAngle))), (float) (centerY + (diameter / 2)
							* Math.sin(toAbsoluteRadians(spokeAngle))), gridPaint);
		}

		// Main axis
		savedStrokeWidth = gridPaint.getStrokeWidth();
		// The width is saved and restored so this 4 px stroke does not carry over to later grid
		// drawing. π/2 plus the reference bearing matches headingRadians(0), so this axis runs
		// north–south.
		gridPaint.setStrokeWidth(4f);
		spokeAngle = Math.PI / 2;
		canvas.drawLine((float) (centerX + (diameter / 2) * Math.cos(toAbsoluteRadians(spokeAngle))),
				(float) (centerY - (diameter / 2) * Math.sin(toAbsoluteRadians(spokeAngle))), (float) (centerX - (diameter / 2)
						* Math.cos(toAbsoluteRadians(spokeAngle))), (float) (centerY + (diameter / 2)
						* Math.sin(toAbsoluteRadians(spokeAngle))), gridPaint);
		gridPaint.setStrokeWidth(savedStrokeWidth);

		// Numbers
		arrowPath.reset();
		// arrowPath is reused as a circle of the dial's radius to carry the labels; onDraw resets
		// it again before building the target arrow.
		arrowPath.addCircle(centerX, centerY, diameter / 2, Direction.CW);
		// Angles 120 to 420 in 30° steps print 120 through 330, then 0, 30 and 60, with 90 drawn
		// separately below. Each angle is made relative, shifted by 270, reduced with % 360 and
		// lowered by 180, then turned into an arc length (radians times radius) used as the offset
		// along the path, with one text height as vertical offset.
		for (double angle = 120; angle < 450.0; angle += 30) {
			labelAngle = ((toRelativeDegrees(angle) + 270.0) % 360.0) - 180.0;
			degreeTextPaint.setTextAlign(Align.CENTER);
			canvas.drawTextOnPath(String.format("%1.0f", angle % 360.0), arrowPath,
					(float) Math.toRadians(labelAngle) * diameter / 2.0f, degreeTextPaint.getTextSize(), degreeTextPaint);
		}


		// The 90 label is drawn as "9 " at 88.5° and " 0" at 91.5°, each centred on its own point
		// of the circle.
		labelAngle = ((toRelativeDegrees(88.5) + 270.0) % 360.0) - 180.0;
		canvas.drawTextOnPath("9 ", arrowPath, (float) Math.toRadians(labelAngle) * diameter / 2.0f,
				degreeTextPaint.getTextSize(), degreeTextPaint);

		labelAngle = ((toRelativeDegrees(91.5) + 270.0) % 360.0) - 180.0;
		canvas.drawTextOnPath(" 0", arrowPath, (float) Math.toRadians(labelAngle) * diameter / 2.0f,
				degreeTextPaint.getTextSize(), degreeTextPaint);


		// The icon side is 15% of the shorter view side, with its top-left corner at the left edge
		// and 82% of height.
		if (navData.isPremium()) {
			// Double click icon
			doubleClickIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
					settings.getRectColor(), BlendModeCompat.SRC_ATOP));
			doubleClickIcon.setBounds((int) (getWidth() * 0f), (int) (getHeight() * 0.82f),
					(int) (getWidth() * 0f + Math.min(getWidth(), getHeight()) * 0.15f),
					(int) (getHeight() * 0.82f + Math.min(getWidth(), getHeight()) * 0.15f));
			doubleClickIcon.draw(canvas);
		}
	}

	/**
	 * Maps a compass bearing to a screen angle used with x = cos and y = −sin: the reference
	 * bearing lands at 90° (straight up) and larger bearings turn clockwise. With reference 40 and
	 * bearing 130: 90 − 130 + 40 = 0°, pointing right.
	 */
	private double headingRadians(double degrees) {
		return Math.toRadians(90.0 - degrees + (autoAlignTarget ? navData.waypointTarget.getBearing()
				: navData.currentPosition.location.getBearing()));
	}

	/**
	 * The table runs one side of the outline from 0° to 163° in ascending angle; onDraw mirrors it
	 * for the other side.
	 */
	private void initResources(Context context) {
		this.context = context;
		doubleClickIcon = ContextCompat.getDrawable(context, R.drawable.double_click);
		points.add(new Pair<Double, Double>(1d, 0d));
		points.add(new Pair<Double, Double>(0.97, 2d));
		points.add(new Pair<Double, Double>(0.6, 20d));
		points.add(new Pair<Double, Double>(0.42, 45d));
		points.add(new Pair<Double, Double>(0.36, 95d));
		points.add(new Pair<Double, Double>(0.42, 120d));
		points.add(new Pair<Double, Double>(1d, 160d));
		points.add(new Pair<Double, Double>(1d, 163d));
	}

	
	/**
	 * Subtracts the reference bearing so that compass angles line up with the rotated dial for
	 * drawArc and label placement.
	 */
	public double toRelativeDegrees(double degrees) {
		resultAngle = degrees;
		if (autoAlignTarget) {
			resultAngle = degrees - navData.waypointTarget.getBearing();
		} else {
			resultAngle = degrees - navData.currentPosition.location.getBearing();
		}
		return resultAngle;
	}

	/**
	 * Adds the reference bearing in radians, so the spokes and main axis turn with the dial.
	 */
	public double toAbsoluteRadians(double radians) {
		resultAngle = radians;
		if (autoAlignTarget) {
			resultAngle = radians + Math.toRadians(navData.waypointTarget.getBearing());
		} else {
			resultAngle = radians + Math.toRadians(navData.currentPosition.location.getBearing());
		}
		return resultAngle;
	}

	/**
	 * Needs textRenderer assigned first, as onDraw does, because fitTextSize is called on it. The
	 * icon is loaded only while targetIcon is null, so a later change of iconResId is not picked
	 * up.
	 */
	public void setupPaintsAndSize() {
		// Icon
		if (targetIcon == null) {
			targetIcon = ContextCompat.getDrawable(context, iconResId);
		}
		fillPaint.setColor(settings.getBoatColor());
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		fillPaint.setStrokeWidth(8);

		// Text
		valueTextPaint.setColor(settings.getMobColor());
		valueTextPaint.setStyle(Style.FILL_AND_STROKE);
		valueTextPaint.setTextAlign(Align.CENTER);
		textRenderer.fitTextSize(valueTextPaint, 0.08f, 0.07f, "30");

		// Arcs
		bandPaint.setColor(settings.getMobColor());
		bandPaint.setStyle(Style.STROKE);
		bandPaint.setStrokeWidth(25);
		sweepPaint.setStyle(Style.STROKE);
		sweepPaint.setStrokeWidth(25);

		// Target arrow
		arrowPaint.setColor(settings.getDistanceColor());
		arrowPaint.setStyle(Style.FILL_AND_STROKE);
		arrowPaint.setStrokeWidth(30);

		// Lines
		gridPaint.setColor(settings.getRectColor());
		gridPaint.setStyle(Style.STROKE);
		gridPaint.setStrokeWidth(2);

		// Axis numbers
		degreeTextPaint.setColor(settings.getRectColor());
		degreeTextPaint.setStyle(Style.FILL_AND_STROKE);
		textRenderer.fitTextSize(degreeTextPaint, 0.06f, 0.05f, "30");

		// Heading text
		headingTextPaint.setColor(settings.getInfoColor());
		headingTextPaint.setStyle(Style.FILL_AND_STROKE);
		headingTextPaint.setTextAlign(Align.CENTER);

		// Axis
		axisPaint.setColor(settings.getRectColor());
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setStrokeWidth(5);

		// plot size
		diameter = (int) Math.min(getWidth() * 0.99f, getHeight() * 0.99f);
		centerX = getWidth() / 2;
		plotScale = (diameter / 2) * 0.3f;
		pointRadius = (diameter / 2) * 0.09f;
		arrowRadius = (diameter / 2) * 0.88f;
		// Vertical center
		centerY = (getHeight() / 2) - 1;
	}

	/**
	 * resId is read when setupPaintsAndSize first runs, so this must be called before the view's
	 * first draw.
	 */
	public void setOptions(int resId, boolean showSailEfficiency) {
		iconResId = resId;
		this.showSailEfficiency = showSailEfficiency;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Assigned before setupPaintsAndSize, which sizes text through it.
		textRenderer = ScreenScaler.getInstance(getWidth(), getHeight());
		super.onDraw(canvas);
		setupPaintsAndSize();

		canvas.drawColor(settings.getBackColor());

		lastX = 0;
		lastY = 0;
		targetDx = 0;
		targetDy = 0;
		drawDial(canvas);

		polygonPath.reset();
		// The forward pass adds the current heading to each angle. With auto-align off this
		// cancels the heading in headingRadians, so the outline points straight up; with
		// auto-align on it turns by the heading minus the target bearing. At heading 0, (0.42,
		// 45°) lands at a 45° screen angle, 0.42·plotScale up and right of centre.
		for (int index = 0; index < points.size(); index++) {
			// Starboard side
			lastX = (float) (centerX + plotScale * (Double) ((Pair) points.get(index)).first
					* Math.cos(headingRadians((Double) ((Pair) points.get(index)).second + navData.currentPosition.location.getBearing())));
			lastY = (float) (centerY - plotScale * (Double) ((Pair) points.get(index)).first
					* Math.sin(headingRadians((Double) ((Pair) points.get(index)).second + navData.currentPosition.location.getBearing())));
			if (index == 0) {
				polygonPath.moveTo(lastX, lastY);
			} else {
				polygonPath.lineTo(lastX, lastY);
			}
		}

		// Mirrored port side
		for (int index = points.size() - 1; index >= 0; index--) {
			// The backward pass with negated angles continues the path around the far side, so
			// close() then joins the last point to the first; the 0° entry ends up at both ends of
			// the path.
			lastX = (float) (centerX + plotScale * (Double) ((Pair) points.get(index)).first
					* Math.cos(headingRadians(-(Double) ((Pair) points.get(index)).second + navData.currentPosition.location.getBearing())));
			lastY = (float) (centerY - plotScale * (Double) ((Pair) points.get(index)).first
					* Math.sin(headingRadians(-(Double) ((Pair) points.get(index)).second + navData.currentPosition.location.getBearing())));
			polygonPath.lineTo(lastX, lastY);
		}

		polygonPath.close();
		canvas.drawPath(polygonPath, fillPaint);

		// Target
		if (navData.targetValid && navData.navigating) {
			// Both targetValid and navigating must hold, or only the dial and outline are drawn;
			// distanceTo gives metres, which formatDistanceWithUnit later renders in the chosen
			// unit.
			targetDistance = navData.currentPosition.location.distanceTo(navData.waypointTarget);
			// This vector to the icon centre, at 88% of the radius along the target's bearing, is
			// what the arrow, line and distance text below are scaled from.
			targetDx = (float) (arrowRadius * Math.cos(headingRadians(navData.waypointTarget.getBearing())));
			targetDy = (float) (-arrowRadius * Math.sin(headingRadians(navData.waypointTarget.getBearing())));
			targetIcon.setBounds((int) (centerX + targetDx - pointRadius), (int) (centerY + targetDy - pointRadius),
					(int) (centerX + targetDx + pointRadius), (int) (centerY + targetDy + pointRadius));
			targetIcon.draw(canvas);

			// Arrows
			tipScale = 0.77f;
			tailScale = 0.85f;
			arrowAngle = 3f;
			leftTipX = (float) (centerX + arrowRadius * tipScale
					* Math.cos(headingRadians(navData.waypointTarget.getBearing() + arrowAngle)));
			leftTipY = (float) (centerY - arrowRadius * tipScale
					* Math.sin(headingRadians(navData.waypointTarget.getBearing() + arrowAngle)));
			rightTipX = (float) (centerX + arrowRadius * tipScale
					* Math.cos(headingRadians(navData.waypointTarget.getBearing() - arrowAngle)));
			rightTipY = (float) (centerY - arrowRadius * tipScale
					* Math.sin(headingRadians(navData.waypointTarget.getBearing() - arrowAngle)));

			arrowPath.reset();
			arrowPath.moveTo(centerX + targetDx * tailScale, centerY + targetDy * tailScale);
			arrowPath.lineTo(leftTipX, leftTipY);
			arrowPath.lineTo(rightTipX, rightTipY);
			arrowPath.close();
			canvas.drawPath(arrowPath, arrowPaint);

			// Arrow line
			canvas.drawLine(centerX, centerY, centerX + targetDx * tipScale, centerY + targetDy * tipScale, arrowPaint);

			// Distance
			canvas.drawText(settings.formatDistanceWithUnit(targetDistance), centerX + targetDx * 0.6f,
					centerY + targetDy * 0.6f, valueTextPaint);

		}
	}

	/**
	 * invalidate() triggers a redraw with the new reference bearing.
	 */
	public void setAutoAlignTarget(boolean autoAlignTarget) {
		this.autoAlignTarget = autoAlignTarget;
		invalidate();
	}

}
