/*
 * Hosts a five-tab bottom navigation bar and shows the fragment for the selected tab in a child
 * container. onCreateView calls initUI, which finds and styles the bar, adds the items and a
 * selection listener, and shows the planner tab. newHomeInstance maps a tab position to a
 * fragment, selectHomeFragment marks it selected and records it as current, and setFragment swaps
 * it in through the child fragment manager. Each fragment receives a back-reference so it can show
 * or hide the bar through HomeBaseFragment.
 */
package io.edo.agenda.app.main;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import io.edo.agenda.R;
import io.edo.agenda.app.main.content_sections.NotesFragment;
import io.edo.agenda.app.main.content_sections.ProjectsFragment;
import io.edo.agenda.app.main.content_sections.TaskListsFragment;
import io.edo.agenda.app.main.content_sections.TasksFragment;
import io.edo.agenda.app.main.planner.PlannerFragment;
import io.edo.edomobile.BaseFragment;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Images;
import io.edo.utils.Strings;

import java.util.ArrayList;

public class MainTabBarFragment extends BaseFragment {

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_main_tabbar;
    }

    /**
     * Cached planner fragment, created once and reused for position 0 or any unknown position, so
     * its state survives tab switches; the other tabs get a new instance each time.
     */
    private HomeBaseFragment firstFragment;
    /**
     * Last fragment passed to selectHomeFragment; its selected flag is cleared on a tab change and
     * isMainFragment reads it.
     */
    private HomeBaseFragment currentFragment;

    private AHBottomNavigation bottomNavigation;

    public static MainTabBarFragment newInstance() {
        return new MainTabBarFragment();
    }

    @Nullable
    @Override
    public View onCreateView(View view, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        // Below API 21 vector drawables in resources need AppCompat's compat switch, so the tab
        // icons can load.
        if (Build.VERSION.SDK_INT < 21) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        // The bar must be found before setBarTitlesState and loadUITheme, since both use it.
        bottomNavigation = view.findViewById(R.id.bottom_navigation);

        setBarTitlesState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        loadUITheme(view);

        int valueColor = ETheme.valueColor;
        // Item order fixes the tab positions: 0 planner, 1 tasks, 2 to-do lists, 3 projects, 4
        // notes, matching the cases in newHomeInstance.
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(Strings.get(R.string.planner), Images.getDrawable(R.mipmap.ic_bar_planner), valueColor);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(Strings.get(R.string.tasks), Images.getDrawable(R.mipmap.ic_bar_tasks), valueColor);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(Strings.get(R.string.todoLists), Images.getDrawable(R.mipmap.ic_bar_tasklist), valueColor);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(Strings.get(R.string.projects), Images.getDrawable(R.mipmap.ic_bar_projects), valueColor);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(Strings.get(R.string.notes), Images.getDrawable(R.mipmap.ic_bar_notes), valueColor);
        ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
        items.add(item1);
        items.add(item2);
        items.add(item3);
        items.add(item4);
        items.add(item5);
        bottomNavigation.addItems(items);
        bottomNavigation.setTranslucentNavigationEnabled(true);

        // Activate selection event listener
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {

            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tapping the current tab again is consumed without rebuilding its fragment.
                if (wasSelected) {
                    return true;
                } else {
                    // The old fragment's flag is cleared before the new one is selected, so only
                    // the shown tab reads as selected.
                    if (currentFragment != null) {
                        currentFragment.isSelected = false;
                    }
                    selectHomeFragment(newHomeInstance(position));
                    return true;
                }
            }
        });

        // Shows the planner at startup without going through the listener.
        selectHomeFragment(newHomeInstance(0));
    }

    public void setFirstFragment() {
        // The bar is moved to its first item and the planner is shown directly.
        bottomNavigation.setCurrentItem(0);
        selectHomeFragment(newHomeInstance(0));
    }


    public void updateBottomNavigationColor(boolean colored) {
        bottomNavigation.setColored(colored);
    }

    public boolean isBottomNavigationColored() {
        return bottomNavigation.isColored();
    }

    public void showOrHideBottomNavigation(boolean show) {
        if(show) {
            bottomNavigation.restoreBottomNavigation(true);
        }else {
            bottomNavigation.hideBottomNavigation(true);
        }
    }


    public void setBottomNavigationVisibility(int visibility){
        bottomNavigation.setVisibility(visibility);
    }

    public void updateSelectedBackgroundVisibility(boolean isVisible) {
        bottomNavigation.setSelectedBackgroundVisible(isVisible);
    }

    public void setBarTitlesState(AHBottomNavigation.TitleState state) {
        bottomNavigation.setTitleState(state);
    }

    public int getBottomNavigationNbItems() {
        return bottomNavigation.getItemsCount();
    }

    public void setNotificationBadge(int tag, int value) {
        // The number is shown as text, and the first argument is used as the item position.
        bottomNavigation.setNotification("" + value, tag);
    }

    public HomeBaseFragment newHomeInstance(int position) {
        HomeBaseFragment homeFragment;
        // Example: position 3 gives a new ProjectsFragment; position 0, or any value outside 1 to
        // 4, returns the cached planner.
        switch (position) {
            case 1:
                homeFragment = TasksFragment.newInstance();
                break;
            case 2:
                homeFragment = TaskListsFragment.newInstance();
                break;
            case 3:
                homeFragment = ProjectsFragment.newInstance();
                break;
            case 4:
                homeFragment = NotesFragment.newInstance();
                break;
            default: {
                if (firstFragment == null) {
                    firstFragment = PlannerFragment.newInstance();
                }
                homeFragment = firstFragment;
                break;
            }
        }

        // Every returned fragment gets this host, so its bottom navigation calls reach this bar.
        homeFragment.setMain(this);
        return homeFragment;
    }

    public void selectHomeFragment(HomeBaseFragment homeFragment) {
        homeFragment.isSelected = true;
        this.currentFragment = homeFragment;
        setHomeFragment(homeFragment);
    }

    public void setHomeFragment(BaseFragment fragment) {
        if (fragment != null) {
            setFragment(R.id.ll_home_fragments_container, fragment);
        }
    }

    public void setFragment(@IdRes int constainer, BaseFragment fragment) {
        try {
            // Makes sure an arguments bundle exists, then stores the base class's mTwoPane under
            // twoPane before replacing whatever the container holds.
            if (fragment.getArguments() == null) {
                fragment.setArguments(new Bundle());
            }
            fragment.getArguments().putBoolean("twoPane", mTwoPane);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(constainer, fragment);
            // Committing with state loss allowed keeps the switch from throwing when it runs after
            // the host's state is saved; such a change can be lost if that state is restored.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    public boolean isMainFragment() {
        // True only when the planner is the current tab.
        return this.currentFragment != null && this.currentFragment instanceof PlannerFragment;
    }

    @Override
    public void loadUITheme(View view) {
        super.loadUITheme(view);

        // setElevation exists only from Lollipop on, so older versions keep the bar's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomNavigation.setElevation(0);
        }

        // Selected items use the theme tint; unselected and disabled items share the value color,
        // which is also the color given to each item when it is created.
        bottomNavigation.setAccentColor(ETheme.tintColor);
        bottomNavigation.setInactiveColor(ETheme.valueColor);
        bottomNavigation.setItemDisableColor(ETheme.valueColor);
        bottomNavigation.setBackgroundColor(ETheme.backgroundColor);
        bottomNavigation.setDefaultBackgroundColor(ETheme.backgroundColor);
    }
}
