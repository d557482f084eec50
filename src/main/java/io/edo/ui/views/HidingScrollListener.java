package io.edo.ui.views;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Tells when controls over a list should hide or show again: onHide after scrolling down by more
 * than a threshold, onShow after scrolling back up by more than it. Each is called once per
 * change, not on every scroll step.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Scroll distance in pixels, in one direction, before the controls change state.
     */
    private static final int HIDE_THRESHOLD = 20;

    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Only movement towards the other state is counted, so a short scroll back resets
        // nothing.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
