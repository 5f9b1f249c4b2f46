package app.ads;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.model.Offsets;

/**
 * Keeps the latest screen width and height in one shared instance and sizes Paint text to fill a
 * given fraction of them. getInstance overwrites both sizes on each call, so every caller's later
 * fits use the most recent dimensions.
 */
public class ScreenScaler {
	private static ScreenScaler instance;
	private ScreenScaler() {	
	}

	private int width;
	private int height;
	
	public static ScreenScaler getInstance(int width, int height) {
		if (instance == null) {
	         instance = new ScreenScaler();
		}
		instance.setHeight(height);
		instance.setWidth(width);
		return instance;
    }
	
	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, 
			Paint paint, Canvas canvas) {
		canvas.drawRoundRect(	
				left,
				top,
				right,
				bottom,
				rx, 
				ry,
				paint);

	}
	
	/**
	 * Text is measured at size 25 and scaled linearly. With width 1000, fraction 0.5 and a
	 * 200-pixel bound, 0.5*25*1000/200 gives 62.5. The smaller of the width and height results is
	 * kept, so the text fits both.
	 */
	public void fitTextSize(Paint paint, float pourcentageWidth, float pourcentageHeight, String text) {
		float textSize = 25;
		paint.setTextSize(textSize);
		Rect textBound = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBound);
		textSize = Math.min(	(pourcentageWidth * textSize * width / textBound.width()),
								(pourcentageHeight * textSize * height / textBound.height()));
		paint.setTextSize(textSize);		
	}
	
	public void fitTextAndMeasure(Paint paint, float pourcentageWidth, float pourcentageHeight, String text, Offsets offsets) {
		float textSize = 40;
		paint.setTextSize(textSize);
		Rect textBound = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBound);
		float x = paint.measureText(text);

		textSize = Math.min(	(pourcentageWidth * textSize * width / textBound.width()),
								(pourcentageHeight * textSize * height / textBound.height()));
		paint.setTextSize(textSize);

		paint.getTextBounds(text, 0, text.length(), textBound);
		x = paint.measureText(text);

		// offsets receives the chosen size in x, and the fractions of width and height covered by
		// the scaled text bound in z and y.
		offsets.x = textSize;
		offsets.z = (float)textBound.width()/(float)width; // bound is already scaled, no need for additional scaling
		offsets.y = (float)textBound.height()/(float)height;

	}
}
