/*
 * Groups three labels, which MapScaleView fills with metres, miles and nautical miles in that
 * order; ScalePainter draws them from top to bottom.
 */
package com.telnodor.sailfreegps.GoogleScaleView;

public class ScaleLabels {

    private final ScaleLabel first;
    private final ScaleLabel second;
    private final ScaleLabel third;

    ScaleLabels(ScaleLabel first, ScaleLabel second, ScaleLabel third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public ScaleLabel getFirst() {
        return first;
    }

    public ScaleLabel getSecond() {
        return second;
    }

    public ScaleLabel getThird() {
        return third;
    }
}
