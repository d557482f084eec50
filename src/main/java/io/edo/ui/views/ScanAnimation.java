/*
 * Draws a thin horizontal bar inside a container and moves it down and back up in a loop, as a
 * scanning indicator. The constructor adds the bar. animate runs one leg, starts the return leg
 * when it ends, and calls itself again when that one ends. The loop continues until stopAnimation
 * cancels it and removes the bar.
 */
package io.edo.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import io.edo.edomobile.R;
import io.edo.ui.utils.Animations;
import io.edo.ui.utils.UIUtils;
import io.edo.ui.utils.Views;

public class ScanAnimation {
    ViewGroup superView;
    View scanView;

    /**
     * The bar is maxWidth pixels wide and 5 dp high, colored with edo_blue_2.
     */
    public ScanAnimation(ViewGroup superView, int maxWidth) {
        this.superView = superView;
        scanView = new View(superView.getContext());
        superView.addView(scanView);

        Views.setFrame(scanView, maxWidth, (int) UIUtils.convertDpToPixel(scanView.getContext(), 5));
        scanView.setBackgroundColor(superView.getContext().getResources().getColor(R.color.edo_blue_2));
    }

    /**
     * Each leg lasts 1000 ms, so a full down-and-up cycle takes two seconds. The first leg uses 0
     * and maxY as its vertical endpoints, and the second reverses them.
     */
    public void animate(final int maxY) {
        // Start animation
        long duration = 1000;

        Animation anim = Animations.getTranslateAnimation(scanView.getX(), 0, scanView.getX(), maxY, duration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.cancel();

                Animation anim = Animations.getTranslateAnimation(scanView.getX(), maxY, scanView.getX(), 0, duration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animation.cancel();
                        animate(maxY);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                scanView.setAnimation(anim);
                anim.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scanView.setAnimation(anim);
        anim.start();
    }

    /**
     * Cancels whichever leg is running, then detaches the bar. Only the constructor adds the bar,
     * so a stopped instance has no visible bar.
     */
    public void stopAnimation() {
        if (scanView.getAnimation() != null) scanView.getAnimation().cancel();
        Views.removeFromParent(scanView);
    }
}
