// Stand-in for rarepebble colorpicker's ColorObserver (not served by any registry here): told each time the picked colour changes.
package com.rarepebble.colorpicker;

public interface ColorObserver {

    void updateColor(ObservableColor observableColor);
}
