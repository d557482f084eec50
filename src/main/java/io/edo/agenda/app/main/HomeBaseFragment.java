/*
 * Base for the home tab fragments, holding a link back to the tab bar host so a tab can show, hide
 * or change the visibility of the shared bottom navigation.
 */
package io.edo.agenda.app.main;

import androidx.recyclerview.widget.RecyclerView;

import io.edo.edomobile.BaseListFragment;

public abstract class HomeBaseFragment<Adapter extends RecyclerView.Adapter> extends BaseListFragment<Adapter> {

    /**
     * Kept by the tab bar: set when this fragment is selected and cleared when the user picks
     * another tab.
     */
    public boolean isSelected;
    /**
     * Set by MainTabBarFragment.newHomeInstance; while it is null both navigation methods do
     * nothing.
     */
    MainTabBarFragment mainTabBarFragment;

    public void setMain(MainTabBarFragment mainTabBarFragment) {
        this.mainTabBarFragment = mainTabBarFragment;
    }

    public void showOrHideBottomNavigation(boolean show) {
        if (mainTabBarFragment != null) {
            mainTabBarFragment.showOrHideBottomNavigation(show);
        }
    }

    public void setBottomNavigationVisibility(int visibility){
        if (mainTabBarFragment != null) {
            mainTabBarFragment.setBottomNavigationVisibility(visibility);
        }
    }
}
