/*
 * Checks ScaleCalculator, built with 1f and a maximum bar length of 300, for the label it picks at
 * a given zoom and latitude, the bar length in each case, the text in each distance unit, and the
 * null it gives when no viewport is set or the latitude lies past 90 degrees.
 */
package com.telnodor.sailfreegps.GoogleScaleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleCalculatorTest {

    /**
     * Builds a fresh calculator on each call so tests share no state, and sets the bar limit and
     * viewport before any createLabels call.
     */
    private static ScaleCalculator calculator(float zoom, double latitude) {
        ScaleCalculator calculator = new ScaleCalculator(1f);
        calculator.setMaxBarLength(300);
        calculator.setViewport(zoom, latitude);
        return calculator;
    }

    @Test
    public void picksTheLargestStepThatFitsForZoomAndLatitude() {
        ScaleLabel label = calculator(10, 0).createLabels(MapScaleView.DistanceUnit.METERS);
        assertEquals("20 km", label.getText());
        // 20000 metres over 152.87 gives about 130.8, within the 300 limit; the 0.5 tolerance
        // absorbs rounding.
        assertEquals(20000 / 152.87, label.getLength(), 0.5);

        // At 60 degrees a pixel covers half the ground, so the bar doubles.
        ScaleLabel north = calculator(10, 60).createLabels(MapScaleView.DistanceUnit.METERS);
        assertEquals("20 km", north.getText());
        assertEquals(2 * label.getLength(), north.getLength(), 0.5);
    }

    @Test
    public void labelsFollowTheUnit() {
        assertEquals("20  nM", calculator(10, 0).createLabels(MapScaleView.DistanceUnit.NM).getText());
        // At zoom 16 the step falls below one unit, so nautical miles show three decimals. The two
        // spaces before nM are part of the expected text.
        assertEquals("0.200  nM", calculator(16, 0).createLabels(MapScaleView.DistanceUnit.NM).getText());
        assertEquals("20 mi", calculator(10, 0).createLabels(MapScaleView.DistanceUnit.MILES).getText());
        // Miles switch to feet for a small step, and metres go to km at zoom 10 and to cm at zoom
        // 27.
        assertEquals("2000 ft", calculator(16, 0).createLabels(MapScaleView.DistanceUnit.MILES).getText());
        assertEquals("500 m", calculator(16, 0).createLabels(MapScaleView.DistanceUnit.METERS).getText());
        assertEquals("20 cm", calculator(27, 0).createLabels(MapScaleView.DistanceUnit.METERS).getText());
    }

    @Test
    public void noLabelBeforeTheViewportOrPastThePole() {
        ScaleCalculator calculator = new ScaleCalculator(1f);
        calculator.setMaxBarLength(300);
        assertNull(calculator.createLabels(MapScaleView.DistanceUnit.METERS));
        // 91 lies past the pole, so setting a viewport alone does not make a label.
        calculator.setViewport(10, 91);
        assertNull(calculator.createLabels(MapScaleView.DistanceUnit.METERS));
    }
}
