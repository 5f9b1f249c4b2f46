/*
 * Paints a four-row instrument panel from the shared NavigationManager and AppSettings singletons:
 * speed and course boxes on top, then a VMC/ETA row, a bearing row, and a target row with
 * coordinates and distance. Each onDraw fetches a ScreenScaler for the current size and reapplies
 * paint colours from settings. It then draws each box's label and value with the single textPaint,
 * refitting its size with fitTextSize before each group and switching its alignment as it goes.
 * Text positions and box edges are fractions of the view width and height, so the layout follows
 * the view's size. Gesture hint icons appear only for premium users after setIsWaypoint(true).
 */
package com.telnodor.sailfreegps.Graph;

import app.ads.CoordinateFormatter;
import app.ads.ScreenScaler;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Offsets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.telnodor.sailfreegps.R;

public class FredTargetInfoGraph extends View {
	private NavigationManager nav;
	private AppSettings settings;
	private ScreenScaler drawHelper;
	private CoordinateFormatter coordFormatter;
	/**
	 * Both paints are reconfigured by applyPaintStyles at the start of every draw, so colours
	 * follow the current settings; textPaint's size and alignment also change many times within
	 * one onDraw.
	 */
	private Paint strokePaint = new Paint();
	private Paint textPaint = new Paint();
	/**
	 * Loaded once at construction and re-tinted with the box colour each time they are drawn.
	 */
	private Drawable longClickIcon;
	private Drawable doubleClickIcon;
	private Offsets textMetrics;
	private String etaDefinition;
	private String turnDefinition;
	private String bearingLabel;
	private String cogLabel;
	private String sogLabel;
	private String vmcLabel;
	private String etaLabel;
	/**
	 * Set through setIsWaypoint and false until then; together with premium status it decides
	 * whether the two gesture icons are painted.
	 */
	private boolean isWaypoint = false;

	public FredTargetInfoGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	/**
	 * Labels and definitions are read once here, so the view keeps the strings resolved at
	 * construction time.
	 */
	private void initResources(Context context) {
		nav = NavigationManager.getInstance(getContext());
		settings = AppSettings.getInstance(context);
		coordFormatter = CoordinateFormatter.getInstance();
		longClickIcon = ContextCompat.getDrawable(context, R.drawable.long_click);
		doubleClickIcon = ContextCompat.getDrawable(context, R.drawable.double_click);
		textMetrics = new Offsets();
		etaDefinition = getResources().getString(R.string.mob_etaDefinition);
		turnDefinition = getResources().getString(R.string.waypoint_turnDefinition);
		cogLabel = context.getResources().getString(R.string.pos_cogLabel);
		sogLabel = context.getResources().getString(R.string.pos_sogLabel);
		vmcLabel = context.getResources().getString(R.string.mob_vmc);
		etaLabel = context.getResources().getString(R.string.mob_eta);
		bearingLabel = context.getResources().getString(R.string.waypoint_bearing);
	}

	/**
	 * Also resets textPaint's alignment to CENTER, which the first sections of onDraw start from
	 * before switching it; the box outline width of 5 is in pixels.
	 */
	public void applyPaintStyles() {
		textPaint.setColor(settings.getInfoColor());
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Align.CENTER);
		strokePaint.setColor(settings.getRectColor());
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Fetched on every draw with the present width and height, so scaling follows a resized
		// view rather than the size at construction.
		drawHelper = ScreenScaler.getInstance(getWidth(), getHeight());
		applyPaintStyles();

		canvas.drawColor(settings.getBackColor());

		// size of speed and COG labels
		if (sogLabel.length() > cogLabel.length()) {
			// Text size is fitted to whichever label has more characters, and both labels are then
			// drawn at that one size; on a tie cogLabel sets the size.
			drawHelper.fitTextSize(textPaint, 0.37f, 0.12f, sogLabel);
		} else {
			drawHelper.fitTextSize(textPaint, 0.37f, 0.12f, cogLabel);
		}
		textPaint.setTextAlign(Align.LEFT);
		// Label baselines sit at 11% of height; in a 1000x600 view the COG label starts at (530,
		// 66) and the SOG label at (30, 66).
		canvas.drawText(cogLabel, getWidth() * 0.53f, getHeight() * 0.11f, textPaint);
		canvas.drawText(sogLabel, getWidth() * 0.03f, getHeight() * 0.11f, textPaint);
		textPaint.setTextAlign(Align.CENTER);

		// Speed display
		drawHelper.fitTextSize(textPaint, 0.33f, 0.13f, nav.speedDisplay.placeholder);
		// The speed is drawn at the size fitted to the placeholder, not to this value, so the
		// digit size stays the same as the speed changes.
		canvas.drawText(nav.speedDisplay.value, getWidth() * 0.25f, getHeight() * 0.27f, textPaint);
		// The top-left box spans 1%–49% of width and 1%–31% of height; the top-right box mirrors
		// it from 51% to 99% of width.
		drawHelper.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.01f, getWidth() * 0.49f, getHeight() * 0.31f, 20,
				20, strokePaint, canvas);

		// Course text is sized from the fixed template "9999", independent of the length of
		// nav.courseText.
		drawHelper.fitTextSize(textPaint, 0.35f, 0.13f, "9999");
		canvas.drawText(nav.courseText, getWidth() * 0.75f, getHeight() * 0.27f, textPaint);
		drawHelper.drawRoundRect(getWidth() * 0.51f, getHeight() * 0.01f, getWidth() * 0.99f, getHeight() * 0.31f, 20,
				20, strokePaint, canvas);

		// Unit marks are right-aligned against each box's right edge on the label baseline; the
		// degree sign reuses the size fitted to the speed unit.
		textPaint.setTextAlign(Align.RIGHT);
		drawHelper.fitTextSize(textPaint, 0.04f, 0.04f, settings.getSpeedLabel());
		canvas.drawText(settings.getSpeedLabel(), getWidth() * 0.48f, getHeight() * 0.11f, textPaint);
		canvas.drawText("°", getWidth() * 0.98f, getHeight() * 0.11f, textPaint);
		textPaint.setTextAlign(Align.CENTER);

		// VMC and ETA display
		textPaint.setTextAlign(Align.RIGHT);
		// With ETA enabled the regatta VMC display is used, otherwise the plain one; both are
		// right-aligned at 48% of width.
		if (nav.etaEnabled) {
			drawHelper.fitTextSize(textPaint, 0.21f, 0.1f, nav.vmcRegattaDisplay.placeholder);
			canvas.drawText(nav.vmcRegattaDisplay.value, getWidth() * 0.48f, getHeight() * 0.46f, textPaint);
		} else {
			drawHelper.fitTextSize(textPaint, 0.21f, 0.1f, nav.vmcDisplay.placeholder);
			canvas.drawText(nav.vmcDisplay.value, getWidth() * 0.48f, getHeight() * 0.46f, textPaint);
		}
		textPaint.setTextAlign(Align.LEFT);
		drawHelper.fitTextSize(textPaint, 0.21f, 0.1f, vmcLabel);
		canvas.drawText(vmcLabel, getWidth() * 0.03f, getHeight() * 0.46f, textPaint);
		drawHelper.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.32f, getWidth() * 0.49f, getHeight() * 0.51f, 20,
				20, strokePaint, canvas);

		// This template size is the fallback: when the target is invalid or navigation is off, the
		// nested branch is skipped and the ETA value below is drawn at this size.
		drawHelper.fitTextSize(textPaint, 0.2f, 0.1f, "---:---");
		if (nav.targetValid && nav.navigating) {
			// In ETA mode the format string is drawn small in the bottom-right corner of the ETA
			// box first, then the value size is refitted to the regatta placeholder.
			if (nav.etaEnabled) {
				drawHelper.fitTextSize(textPaint, 0.15f, 0.035f, nav.etaFormat);
				textPaint.setTextAlign(Align.RIGHT);
				canvas.drawText(nav.etaFormat, getWidth() * 0.98f, getHeight() * 0.495f, textPaint);
				drawHelper.fitTextSize(textPaint, 0.28f, 0.1f, nav.etaRegattaDisplay.placeholder);
			} else {
				drawHelper.fitTextSize(textPaint, 0.28f, 0.1f, nav.etaDisplay.placeholder);
			}
		}
		textPaint.setTextAlign(Align.RIGHT);
		// The value is drawn in every navigation state; only its size depends on the branch above.
		if (nav.etaEnabled) {
			canvas.drawText(nav.etaRegattaDisplay.value, getWidth() * 0.98f, getHeight() * 0.46f, textPaint);
		} else {
			canvas.drawText(nav.etaDisplay.value, getWidth() * 0.98f, getHeight() * 0.46f, textPaint);
		}

		textPaint.setTextAlign(Align.LEFT);
		// The ETA label is drawn at the size fitted to vmcLabel over 20% of width, not to
		// etaLabel's own text.
		drawHelper.fitTextSize(textPaint, 0.2f, 0.1f, vmcLabel);
		canvas.drawText(etaLabel, getWidth() * 0.52f, getHeight() * 0.46f, textPaint);
		// The definition line sits beneath the ETA label at 49.5% of height, fitted to 4% of
		// height.
		drawHelper.fitTextSize(textPaint, 0.21f, 0.04f, etaDefinition);
		canvas.drawText(etaDefinition, getWidth() * 0.52f, getHeight() * 0.495f, textPaint);
		drawHelper.drawRoundRect(getWidth() * 0.51f, getHeight() * 0.32f, getWidth() * 0.99f, getHeight() * 0.51f, 20,
				20, strokePaint, canvas);

		// Bearing display
		textPaint.setTextAlign(Align.CENTER);
		// Premium users get two boxes side by side, absolute bearing on the left and relative
		// bearing with turnDefinition on the right; others get one centred box spanning 23%–77% of
		// width.
		if (nav.isPremium()) {
			textPaint.setTextAlign(Align.LEFT);
			drawHelper.fitTextSize(textPaint, 0.2f, 0.1f, bearingLabel);
			canvas.drawText(bearingLabel, getWidth() * 0.03f, getHeight() * 0.66f, textPaint);
			// turnDefinition is drawn at the size fitted to bearingLabel.
			canvas.drawText(turnDefinition, getWidth() * 0.52f, getHeight() * 0.66f, textPaint);
			textPaint.setTextAlign(Align.RIGHT);
			drawHelper.fitTextSize(textPaint, 0.26f, 0.1f, "9999°");
			canvas.drawText(nav.bearingText, getWidth() * 0.48f, getHeight() * 0.66f, textPaint);
			canvas.drawText(nav.relativeBearingText, getWidth() * 0.98f, getHeight() * 0.66f, textPaint);
			drawHelper.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.52f, getWidth() * 0.49f, getHeight() * 0.69f,
					20, 20, strokePaint, canvas);
			drawHelper.drawRoundRect(getWidth() * 0.51f, getHeight() * 0.52f, getWidth() * 0.99f, getHeight() * 0.69f,
					20, 20, strokePaint, canvas);
		} else {
			drawHelper.fitTextSize(textPaint, 0.25f, 0.13f, "9999°");
			canvas.drawText(nav.bearingText, getWidth() * 0.625f, getHeight() * 0.66f, textPaint);
			drawHelper.fitTextSize(textPaint, 0.2f, 0.1f, bearingLabel);
			canvas.drawText(bearingLabel, getWidth() * 0.375f, getHeight() * 0.66f, textPaint);
			drawHelper.drawRoundRect(getWidth() * 0.23f, getHeight() * 0.52f, getWidth() * 0.77f, getHeight() * 0.69f,
					20, 20, strokePaint, canvas);
		}

		// Target positions
		textPaint.setTextAlign(Align.CENTER);
		// Without a valid target the size is fitted to "TARGET", yet nav.relationText is still the
		// string drawn.
		if (!nav.targetValid) {
			drawHelper.fitTextSize(textPaint, 0.48f, 0.1f, "TARGET");
		} else {
			drawHelper.fitTextSize(textPaint, 0.48f, 0.1f, nav.relationText);
		}
		canvas.drawText(nav.relationText, getWidth() * 0.25f, getHeight() * 0.84f, textPaint);
		// The placeholder for the chosen coordinate format sets one size, which both coordinates
		// and the distance share.
		drawHelper.fitTextSize(textPaint, 0.48f, 0.13f, coordFormatter.getPlaceholder(settings.getCoordinateFormat()));
		if (nav.targetValid) {
			// Latitude goes under the relation text on the left and longitude on the right; the
			// distance sits above the longitude, followed by a space and the unit from settings.
			canvas.drawText(coordFormatter.formatLatitude(nav.waypointTarget.getLatitude(),
					settings.getCoordinateFormat()), getWidth() * 0.25f, getHeight() * 0.97f, textPaint);
			canvas.drawText(coordFormatter.formatLongitude(nav.waypointTarget.getLongitude(),
					settings.getCoordinateFormat()), getWidth() * 0.75f, getHeight() * 0.97f, textPaint);
			canvas.drawText(nav.distanceDisplay.value + " " + settings.getDistanceLabel(), getWidth() * 0.75f, getHeight()
					* 0.84f, textPaint);
		} else {
			// Dash placeholders and an ellipsis replace the coordinates and distance; the ellipsis
			// baseline is at 83% of height instead of 84%.
			canvas.drawText("--°--.---'", getWidth() * 0.25f, getHeight() * 0.97f, textPaint);
			canvas.drawText("--°--.---'", getWidth() * 0.75f, getHeight() * 0.97f, textPaint);
			canvas.drawText("...", getWidth() * 0.75f, getHeight() * 0.83f, textPaint);

		}
		drawHelper.drawRoundRect(getWidth() * 0.01f, getHeight() * 0.7f, getWidth() * 0.99f, getHeight() * 0.99f, 20,
				20, strokePaint, canvas);

		// Each icon is a square sized from the shorter view side: in a 1000x800 view the
		// double-click icon spans (650,256)–(714,320) and the long-click icon (0,656)–(80,736),
		// both tinted with the box colour via SRC_ATOP.
		if (nav.isPremium() && isWaypoint) {
			doubleClickIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
					settings.getRectColor(), BlendModeCompat.SRC_ATOP));
			doubleClickIcon.setBounds((int) (getWidth() * 0.65f), (int) (getHeight() * 0.32f),
					(int) (getWidth() * 0.65f + Math.min(getWidth(), getHeight()) * 0.08f),
					(int) (getHeight() * 0.32f + Math.min(getWidth(), getHeight()) * 0.08f));
			doubleClickIcon.draw(canvas);
			longClickIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
					settings.getRectColor(), BlendModeCompat.SRC_ATOP));
			longClickIcon.setBounds((int) (getWidth() * 0f), (int) (getHeight() * 0.82f),
					(int) (getWidth() * 0f + Math.min(getWidth(), getHeight()) * 0.10f),
					(int) (getHeight() * 0.82f + Math.min(getWidth(), getHeight()) * 0.10f));
			longClickIcon.draw(canvas);
		}
	}

	/**
	 * No invalidate() is called, so the change shows on the next redraw.
	 */
	public void setIsWaypoint(boolean isWaypoint) {
		this.isWaypoint = isWaypoint;
	}

}
