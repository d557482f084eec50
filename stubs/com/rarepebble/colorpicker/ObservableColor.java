// Stand-in for rarepebble colorpicker's ObservableColor (not served by any registry here): the picked colour, telling its observers when it changes.
package com.rarepebble.colorpicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the exact ARGB colour set, so a colour set from outside reads back unchanged; changes made
 * by touch go through hue, saturation and value.
 */
public class ObservableColor {

    private int color;
    private final List<ColorObserver> observers = new ArrayList<>();

    ObservableColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    void addObserver(ColorObserver observer) {
        observers.add(observer);
    }

    /** Sets the colour and tells every observer, in the order they were added. */
    void updateColor(int newColor) {
        color = newColor;
        for (ColorObserver observer : new ArrayList<>(observers))
            observer.updateColor(this);
    }

    /** Hue in degrees [0, 360), saturation and value in [0, 1]. */
    float[] getHsv() {
        float r = ((color >> 16) & 0xff) / 255f;
        float g = ((color >> 8) & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0;
        if (delta > 0) {
            if (max == r)
                hue = 60 * (((g - b) / delta) % 6);
            else if (max == g)
                hue = 60 * (((b - r) / delta) + 2);
            else
                hue = 60 * (((r - g) / delta) + 4);
        }
        if (hue < 0)
            hue += 360;
        return new float[] { hue, max == 0 ? 0 : delta / max, max };
    }

    int getAlpha() {
        return color >>> 24;
    }

    static int hsvToColor(int alpha, float hue, float saturation, float value) {
        float h = ((hue % 360) + 360) % 360 / 60f;
        float c = value * saturation;
        float x = c * (1 - Math.abs(h % 2 - 1));
        float m = value - c;
        float r, g, b;
        if (h < 1) { r = c; g = x; b = 0; }
        else if (h < 2) { r = x; g = c; b = 0; }
        else if (h < 3) { r = 0; g = c; b = x; }
        else if (h < 4) { r = 0; g = x; b = c; }
        else if (h < 5) { r = x; g = 0; b = c; }
        else { r = c; g = 0; b = x; }
        return (alpha << 24) | (channel(r + m) << 16) | (channel(g + m) << 8) | channel(b + m);
    }

    private static int channel(float f) {
        return Math.max(0, Math.min(255, Math.round(f * 255)));
    }
}
