/*
 * Reads the scale view's XML attributes once into final fields, falling back to density-scaled
 * defaults when an attribute is absent.
 */
package com.telnodor.sailfreegps.GoogleScaleView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import app.attributes.StyleableAttrIds;

public class StyleAttributes {

    final int minWidth;
    final int color;
    final float textSize;
    final float strokeWidth;
    final boolean showBorder;
    final boolean showText;
    final boolean showShadow;

    StyleAttributes(Context context, AttributeSet attrs) {

        float density = context.getResources().getDisplayMetrics().density;
        // Not read from attributes: always 100 dp, so 300 px at density 3.
        minWidth = (int) (100 * density);

        // Indexes 0 to 5 are positions in mapScaleViewAttrIds, so they must follow its order. Defaults
        // are given in dp and converted to pixels.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                StyleableAttrIds.mapScaleViewAttrIds, 0, 0
        );
        try {

            color = array.getColor(0, Color.parseColor("#333333"));
            textSize = array.getDimension(5, 12 * density);
            strokeWidth = array.getDimension(4, 1.5f * density);
            showBorder = array.getBoolean(2, false);
            showText = array.getBoolean(3, true);
            showShadow = array.getBoolean(1, false);
        } finally {
            // Runs in finally, so the TypedArray is recycled even if a getter throws.
            array.recycle();
        }
    }

}
