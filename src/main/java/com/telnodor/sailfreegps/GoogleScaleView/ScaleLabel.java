/*
 * Holds the text and pixel length of one scale bar, built by ScaleCalculator and read by
 * ScalePainter.
 */
package com.telnodor.sailfreegps.GoogleScaleView;

public class ScaleLabel {

    private final String text;
    private final float length;

    ScaleLabel(String text, float length) {
        this.text = text;
        this.length = length;
    }

    public float getLength() {
        return length;
    }

    public String getText() {
        return text;
    }
}
