/*
 * Ties a DrawerLayout's navigation drawer to the main content view. As the drawer slides, the
 * content shrinks toward endScale and shifts along the x axis by the drawer's visible width.
 * setToggleView keeps a toolbar arrow icon in step with the slide and toggles the drawer on tap.
 * Every public method acts on the one NavigationView passed to the constructor.
 */
package io.edo.ui.utils;

import android.graphics.Color;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class DrawerLayoutManager {
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private View mContentView;

    private float endScale = 0.7f;

    public DrawerLayoutManager(DrawerLayout drawerLayout, NavigationView navigationView, final View contentView) {
        mDrawerLayout = drawerLayout;
        mNavigationView = navigationView;
        mContentView = contentView;

        // A transparent scrim leaves the shrunk content undimmed.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Scale the View based on current slide offset
                final float diffScaledOffset = slideOffset * (1 - endScale);
                // With endScale 0.7 and slideOffset 1, the scale is 0.7. A 300-pixel drawer and
                // 1000-pixel content give a translation of 300 - 1000*0.3/2 = 150. Scaling about
                // the default center pivot already moves the left edge in by 150, so the edge
                // lands at 300.
                final float offsetScale = 1 - diffScaledOffset;
                contentView.setScaleX(offsetScale);
                contentView.setScaleY(offsetScale);

                final float xOffset = drawerView.getWidth() * slideOffset;
                final float xOffsetDiff = contentView.getWidth() * diffScaledOffset / 2;
                final float xTranslation = xOffset - xOffsetDiff;
                contentView.setTranslationX(xTranslation);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
    }

    /**
     * The listener reads this on every slide, so a new value applies from the next slide event.
     */
    public void setEndScale(float endScale) {
        this.endScale = endScale;
    }

    public void setToggleView(Toolbar toolbar) {
        final DrawerArrowDrawable toggleDrawable = new DrawerArrowDrawable(toolbar.getContext());
        // The icon starts at the drawer's current state; after that, slideOffset from 0 to 1
        // drives its progress.
        toggleDrawable.setProgress(mDrawerLayout.isDrawerOpen(mNavigationView) ? 1f : 0f);
        toolbar.setNavigationIcon(toggleDrawable);
        // Each call adds another listener, so icons from earlier calls keep being updated as well.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                toggleDrawable.setProgress(slideOffset);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(mNavigationView)) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                } else {
                    mDrawerLayout.openDrawer(mNavigationView);
                }
            }
        });
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mNavigationView);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mNavigationView);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mNavigationView);
    }
}
