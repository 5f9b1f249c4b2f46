/*
 * Turns a map zoom level and latitude into a scale bar. It picks the largest round distance from a
 * fixed step table whose pixel length fits within maxBarLength, then formats that distance as
 * text. setMaxBarLength and setViewport must be called before createLabels gives a result; until
 * then the sentinel zoom and latitude make it return null. Each unit has its own table, and
 * formatLabel chooses the text unit from the step's size.
 */
package com.telnodor.sailfreegps.GoogleScaleView;

import java.util.Locale;

public class ScaleCalculator {

    private static final float[] metersSteps = new float[]{
            0.2f, 0.5f, 1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f,
            1000f, 2000f, 5000f, 10000f, 20000f, 50000f, 100000f, 200000f, 500000f, 1000000f, 2000000f
    };

    /**
     * Values are in feet: 5280 is one mile, so the upper entries run 1, 2, 5, 10 and more miles.
     */
    private static final float[] milesSteps = new float[]{
            1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f,
            1000f, 2000f, 5280f, 10560f, 26400f, 52800f, 105600f, 264000f, 528000f, 1056000f, 2640000f, 5280000f, 10560000f
    };

    /**
     * Values are metres at multiples of 1852, one nautical mile, so the same metre base as METERS
     * applies.
     */
    private static final float[] nauticalSteps = new float[]{
            1.852e-3f, 3.704e-3f, 9.26e-3f, 1.852e-2f, 3.704e-2f, 9.26e-2f, 1.852e-1f, 3.704e-1f, 9.26e-1f,
            1.852F, 3.704F, 9.26F, 18.52F, 37.04F, 92.6F, 185.2F, 370.4F, 926F, 1852F, 3704F, 9260F, 18520F, 37040F, 92600F, 185200F, 370400F, 926000F,
            1852000F, 3704000F, 9260000F
    };

    private final float density;

    private int maxBarLength;
    /**
     * -1 and -100 lie outside the ranges createLabels accepts, so it returns null until
     * setViewport is called.
     */
    private float zoom = -1f;
    private double latitude = -100f;

    ScaleCalculator(float density) {
        this.density = density;
    }

    void setMaxBarLength(int maxBarLength) {
        this.maxBarLength = maxBarLength;
    }

    /**
     * The cast happens before the division, so 2000 m gives "2 km" and 10560 ft gives "2 mi". NM
     * values are divided by 1852: 3704 gives "2  nM" and 926 gives "0.500  nM", with two spaces
     * because the format ends in one.
     */
    private String formatLabel(float value, MapScaleView.DistanceUnit unit) {

        switch (unit) {

            case METERS:
                if (value < 1) {
                    return (int) (value * 100) + " cm";
                } else if (value < 1000) {
                    return (int) value + " m";
                }
                return (int) value / 1000 + " km";

            case MILES:
                if (value < 5 * 1056) {
                    return (int) value + " ft";
                }
                return (int) value / 5280 + " mi";

            case NM:
                float valueNm = value / 1852;
                return (valueNm >= 1 ? String.format(Locale.US, "%1.0f ", valueNm)
                        : String.format(Locale.US, "%1.3f ", valueNm)) + " nM";

            default:
                return "";
        }

    }

    void setViewport(float zoom,  double latitude) {

        this.zoom = zoom;
        this.latitude = latitude;
    }

    ScaleLabel createLabels( MapScaleView.DistanceUnit unit) {

        if (zoom < 0 || Math.abs(latitude) > 90) {
            return null;
        }

        float[] steps;
        double base;
        switch (unit) {
            case METERS:
                steps = metersSteps;
                base = 156543.03d;
                break;
            case MILES:
                steps = milesSteps;
                // This is the metre base times feet per metre, so for MILES meterPerPixel holds
                // feet per pixel, matching milesSteps.
                base = 513592.62d;
                break;
            case NM:
                steps = nauticalSteps;
                base = 156543.03d;
                break;
            default:
                steps = null;
                base = 0;
        }

        // At zoom 0 on the equator with density 1 this is 156543.03 per pixel. Each zoom level
        // halves it, and cos(latitude) shrinks it away from the equator, to about half at 60
        // degrees.
        double meterPerPixel = (base * Math.cos((latitude * Math.PI) / 180)) / density
                / Math.pow(2.0, zoom);

        float step = 0.0f;
        int counter = steps.length;
        // Starting above maxBarLength forces at least one pass. If no step fits, the smallest step is
        // kept even when wider than maxBarLength.
        double pixel = maxBarLength + 1;

        // Take the largest step whose length in pixels fits in the available width
        while (pixel > maxBarLength && counter > 0) {
            step = steps[--counter];
            // With maxBarLength 300 at 152.9 m/px, 50000 m gives 327 px and is too wide; 20000 m gives
            // 131 px and is chosen.
            pixel = Math.abs(step / meterPerPixel);
        }

        this.zoom = zoom;
        this.latitude = latitude;
        String label = formatLabel(step, unit);

        return new ScaleLabel(label, (float) pixel);
    }
}
