/*
 * Hosts the main screen: a toolbar, a side drawer whose menu is a SideNavAdapter list, and a
 * content area whose fragment is replaced on menu choices. onCreate stops early when no user is
 * logged in. Otherwise it wires the drawer, builds the menu, shows device alerts, requests
 * permissions, opens a page date passed in the intent, applies the theme and shows the tab bar
 * fragment. Menu clicks start other screens, run syncs, toggle calendar visibility, or map a
 * string resource id through setMainFragment and getContent to a fragment placed in
 * ll_main_content. onResume reloads the menu and starts its observer; onDestroy stops it.
 */
package io.edo.agenda.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.PageEditorActivity;
import io.edo.agenda.app.content_editors.PageEditorFragment;
import io.edo.agenda.app.login.LoginActivity;
import io.edo.agenda.app.login.tour.TourActivity;
import io.edo.agenda.app.main.MainTabBarFragment;
import io.edo.agenda.app.main.content_sections.NotesFragment;
import io.edo.agenda.app.main.content_sections.ProjectsFragment;
import io.edo.agenda.app.main.content_sections.TaskListsFragment;
import io.edo.agenda.app.main.content_sections.TasksFragment;
import io.edo.agenda.app.main.planner.PlannerFragment;
import io.edo.agenda.app.section_settings.FeedbackFragment;
import io.edo.agenda.app.section_settings.InfoFragment;
import io.edo.agenda.app.section_settings.SettingsFragment;
import io.edo.agenda.app.section_settings.VoiceInstructionsFragment;
import io.edo.agenda.app.section_settings.WebAppInfoFragment;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.agenda.ui.adapters.SideNavAdapter;
import io.edo.agenda.utils.AgendaRecoveryUtils;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.ECalendarDAO;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.edomobile.BaseFragment;
import io.edo.edomobile.LoginGoogleBaseActivity;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.utils.DeviceAlerts;
import io.edo.ui.utils.DrawerLayoutManager;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.Images;
import io.edo.utils.KeyboardUtils;

import java.util.List;

public class MainActivity extends LoginGoogleBaseActivity {


    /**
     * Intent extra key for a page date stored as a long. getIntent writes it and processExtras
     * reads it, treating 0 or a missing key as no page to open.
     */
    public static final String EXTRA_PAGE_DATE = "SELECTED_DAY_MILLIS";

    @BindView(R.id.tv_title)
    public TextView tvTitle;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;
    @BindView(R.id.ll_toolbar)
    public LinearLayout llToolbar;

    @BindView(R.id.fl_leftButton)
    public FrameLayout leftBarButton;

    @BindView(R.id.fl_rightButton)
    public FrameLayout rightBarButton;

    @BindView(R.id.ll_main_content)
    public LinearLayout llMainContent;


    /**
     * The adapter is created in setupMenuRecyclerView and stays null when onCreate returned early,
     * which is why onDestroy checks it.
     */
    RecyclerView mMenuRecyclerView;
    public SideNavAdapter sideNavAdapter;

    /**
     * Both are found with findViewById rather than bound. drawer is null when the layout has no
     * drawer_layout, and each use of drawer in this class checks for that.
     */
    public NavigationView navigationView;

    public DrawerLayout drawer;
    DrawerLayoutManager drawerLayoutManager;

    @BindView(R.id.theme_animation)
    public View themeAniView;

    ActionBarDrawerToggle toggle;

    @BindView(R.id.tv_theme_image)
    public ImageView tvThemeImage;
    @BindView(R.id.tv_theme_value)
    public TextView tvThemeValue;

    /**
     * Builds an intent that clears activities above an existing MainActivity and can be started
     * from a non-activity context. The date extra is added only when non-null, so getIntent(ctx,
     * null) carries no extra and opens no page.
     */
    public static Intent getIntent(Context context, Long date) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(date!=null)
        intent.putExtra(EXTRA_PAGE_DATE, date);
        return intent;
    }

    public static Intent getTodayIntent(Context context) {
        // Passes today's page date, so this launch opens today's page through processExtras.
        return getIntent(context, EResource.convertToPageDate(System.currentTimeMillis()));
    }


    public static void start(Context activity) {
        activity.startActivity(getIntent(activity, null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a logged-in user nothing below runs: no layout, no drawer and no menu adapter.
        if (!isLogged(false)) return;
        setContentView(R.layout.activiy_main);

        // toolbar must be bound by this point; loadUITheme below also dereferences it.
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        if (drawer != null) {

            toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The built-in drawer indicator is turned off; loadUITheme sets the navigation icon
            // instead, according to the theme.
            toggle.setDrawerIndicatorEnabled(false);

            drawerLayoutManager = new DrawerLayoutManager(drawer, navigationView, llMainContent);
            drawerLayoutManager.setToggleView(toolbar);

            drawerLayoutManager.setEndScale(1);

            toggle.syncState();
            // Only the opened event is handled: the soft keyboard is closed each time the drawer
            // finishes opening.
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    KeyboardUtils.closeKeyboard(MainActivity.this);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
        }




        mMenuRecyclerView = findViewById(R.id.item_list);
        mMenuRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // onCreate runs on the UI thread, so runOnUiThread inside setupMenuRecyclerView runs at
        // once. sideNavAdapter therefore exists before the permission callback below and onResume
        // use it.
        setupMenuRecyclerView();

        setupUserInfo();

        DeviceAlerts.showAlerts(this);

        // Requests the four listed permissions and reloads the menu whatever the result. When a
        // rationale would be shown, the request is cancelled rather than explained.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.READ_CALENDAR)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        sideNavAdapter.reload(c);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.cancelPermissionRequest();
                    }
                }).check();


        // Arms the email-verification dialog for the first onResume after creation.
        checkMailVer = true;
        processExtras();
        loadUITheme();


        // R.string.home is not among the ids routed to getContent, so this shows
        // MainTabBarFragment.
        setMainFragment(R.string.home);


    }



    /**
     * Set in onCreate and onPause and cleared once the dialog is shown, so the dialog appears on
     * each resume that follows creation or a pause.
     */
    boolean checkMailVer = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Returns before sideNavAdapter is touched; that field is still null if onCreate returned
        // early for the same reason.
        if (!isLogged(true)) return;

        if (checkMailVer) {
            checkMailVer = false;
            EUIUtils.emailVerifiedDialog(c, true);
        }

        AgendaRecoveryUtils.fixErrors();



        sideNavAdapter.reload(this);
        sideNavAdapter.startResultsObserver();
    }


    @Override
    protected void onPause() {
        super.onPause();
        checkMailVer = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because sideNavAdapter is never created when onCreate returned early.
        if (sideNavAdapter != null)
            sideNavAdapter.stopResultsObserver();
    }

    public void processExtras() {


        if(getIntent() == null || getIntent().getExtras() == null) return;
        // Reads the extra as a primitive long with default 0, so a missing key and an explicit 0
        // both mean no page. Any other value opens PageEditorActivity for that date.
        Long date = getIntent().getExtras().getLong(EXTRA_PAGE_DATE, 0);
        if(date!=0)
        PageEditorActivity.start(this, date, true, null);
    }


    @Override
    public void setTitle(CharSequence title) {
        // Makes the title visible before setting its text. The int overload below only sets text
        // and leaves visibility as it is.
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            Sydalio.setText(tvTitle, title);
        }
    }

    @Override
    public void setTitle(int title) {
        if (tvTitle != null)
            Sydalio.setText(tvTitle, title);
    }

    private void setupUserInfo() {
        TextView tvEmail = findViewById(R.id.tv_email);
        TextView tvVersion = findViewById(R.id.tv_version);

        // When known, the email gets a trailing newline; otherwise the view is set to an empty
        // string.
        if (tvEmail != null)
            Sydalio.setText(tvEmail, CurrentUser.getEmailAddress() != null ? CurrentUser.getEmailAddress() + "\n" : "");


        if (tvVersion != null)
            Sydalio.setText(tvVersion, "(Beta)");
    }

    private void setupMenuRecyclerView() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sideNavAdapter = new SideNavAdapter(MainActivity.this, mMenuRecyclerView);

                sideNavAdapter.setOnItemClickListener(new BaseAdapterRV.OnItemClickListener<SideNavAdapter.SideNavItem, SideNavAdapter.ViewHolder>() {

                    @Override
                    public void onItemClick(SideNavAdapter.ViewHolder holder, SideNavAdapter.SideNavItem item, int position) {
                        // Section items dispatch on their string resource id. Login, calendar
                        // sync, full sync, premium and tips act without changing the selection or
                        // the content; every other id replaces the main fragment and becomes the
                        // selected row.
                        if (item instanceof SideNavAdapter.SectionItem) {

                            SideNavAdapter.SectionItem sideNavItem = (SideNavAdapter.SectionItem) item;

                            if (sideNavItem.stringResId == R.string.login) {
                                LoginActivity.start(c);
                            } else if (sideNavItem.stringResId == R.string.syncGoogleCalendar) {
                                syncGoogleCalendar();
                            }else if (sideNavItem.stringResId == R.string.sync) {
                                // The menu is reloaded when the sync transaction completes, if the
                                // adapter still exists.
                                App.syncAllData(c, new BaseServerDAO.WebTransaction() {
                                    @Override
                                    public void onComplete(EResponse response) {
                                        if (sideNavAdapter != null)
                                            sideNavAdapter.reload(c);
                                    }
                                });
                            } else if(sideNavItem.stringResId == R.string.upgradeToPremium) {
                                SubscriptionActivity.start(c);
                            } else if(sideNavItem.stringResId == R.string.tips) {
                                TourActivity.start(c, false);
                            } else {
                                onListItemClickListener(sideNavItem.stringResId);

                                sideNavAdapter.setSelectedIndex(position);
                            }
                        } else if (item instanceof SideNavAdapter.CheckItem) {

                            SideNavAdapter.CheckItem checkItem = (SideNavAdapter.CheckItem) item;

                            // Only items of kind edo#calendar react. The stored visibility is
                            // flipped by writing the negation of enabled, the planner is flagged
                            // to refresh its list, and the menu is reloaded to show the new state.
                            if ("edo#calendar".equals(checkItem.kind)) {
                                PlannerFragment.REFRESH_LIST = true;
                                new ECalendarDAO().updateVisibility(
                                        getDB(), checkItem.id, !checkItem.enabled, false);
                                sideNavAdapter.reload(c);
                            }
                        }
                    }

                    @Override
                    public boolean onItemLongClick(SideNavAdapter.ViewHolder holder, SideNavAdapter.SideNavItem item, int position) {
                        // Returning false leaves long clicks unconsumed.
                        return false;
                    }
                });

                mMenuRecyclerView.setAdapter(sideNavAdapter);

                // Row 1 is highlighted when the menu is first built.
                sideNavAdapter.setSelectedIndex(1);
            }
        });
    }

    public void onListItemClickListener(int resourceId) {

        // The fragment is set whether or not the drawer is open, and closeDrawer then runs in
        // either case.
        if (drawerLayoutManager.isDrawerOpen() )
            setMainFragment(resourceId);
        else {
            setMainFragment(resourceId);
        }
        drawerLayoutManager.closeDrawer();
    }


    public void syncGoogleCalendar() {
        syncGoogleCalendar(false);
    }

    @Override
    public void syncGoogleCalendar(boolean overwriteCalendarPermission) {
        // Runs the base sync, then closes the drawer if there is one.
        super.syncGoogleCalendar(overwriteCalendarPermission);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
    }



    @Override
    public void onGoogleLoginComplete(String scope) {
        BaseServerDAO.WebTransaction callback = new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                // The reload is posted to the UI thread, so the adapter is touched there whichever
                // thread completes the transaction.
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sideNavAdapter != null)
                            sideNavAdapter.reload(c);
                    }
                });
            }
        };

        // The two calendar scopes sync calendar data only; any other scope, null included, syncs
        // all data.
        if ("calendar.write".equals(scope) || "calendar.read".equals(scope))
            App.syncAllCalendarData(c, callback);
        else
            App.syncAllData(c, callback);
    }



    public void setMainFragment(BaseFragment fragment) {
        // A null fragment leaves the current content in place.
        if (fragment == null) return;

        setFragment(R.id.ll_main_content, fragment);
    }

    private void setMainFragment(int resourceId) {


        KeyboardUtils.closeKeyboard(this);


        // The ten listed ids are exactly those getContent maps; every other id, home included,
        // shows MainTabBarFragment. For example, R.string.notes gives NotesFragment and
        // R.string.home gives MainTabBarFragment.
        switch (resourceId) {
            case R.string.floatingTasks:
            case R.string.todoLists:
            case R.string.googleAssistant:
            case R.string.notes:
            case R.string.projects:
            case R.string.webAppInfo:
            case R.string.search:
            case R.string.feedback:
            case R.string.action_settings:
            case R.string.info:
                setMainFragment(getContent(resourceId));
                break;
            default:
                setMainFragment(MainTabBarFragment.newInstance());

        }

    }

    public BaseFragment getContent(int resourceId) {
        switch (resourceId) {
            case R.string.action_settings:
                return SettingsFragment.newInstance();
            case R.string.info:
                return InfoFragment.newInstance();
            case R.string.feedback:
                return FeedbackFragment.newInstance();
            case R.string.floatingTasks:
                return TasksFragment.newInstance();
            case R.string.notes:
                return NotesFragment.newInstance();
            case R.string.search:
                return SearchFragment.newInstance();
            case R.string.todoLists:
                return TaskListsFragment.newInstance();
            case R.string.googleAssistant:
                return VoiceInstructionsFragment.newInstance();
            case R.string.webAppInfo:
                return WebAppInfoFragment.newInstance();
            case R.string.projects:
                return ProjectsFragment.newInstance();
        }
        // Unlisted ids fall through to a page editor fragment built with null and false.
        // setMainFragment never reaches this line, because it forwards only listed ids.
        return PageEditorFragment.newInstance(null, false);
    }


    /**
     * The last fragment passed to setFragment; onBackPressed checks its type.
     */
    BaseFragment currentFragment;

    public void setFragment(@IdRes int containerViewId, BaseFragment fragment) {
        // The commit also goes through after state was saved. Any exception is swallowed and the
        // old content stays.
        try {

            // Every fragment gets a twoPane flag copied from mTwoPane; an argument bundle is
            // created first if it has none.
            if (fragment.getArguments() == null)
                fragment.setArguments(new Bundle());
            fragment.getArguments().putBoolean("twoPane", mTwoPane);

            currentFragment = fragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back works in this order. An open drawer takes the default action. On
        // MainTabBarFragment, back leaves only from its main tab and otherwise returns to the
        // first tab. On other content a closed drawer is opened, and with no drawer the default
        // runs. For example, on Notes with the drawer closed, the first back opens the drawer and
        // the second takes the default action.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
            super.onBackPressed();
        else if(currentFragment instanceof MainTabBarFragment) {
            if(((MainTabBarFragment)currentFragment).isMainFragment())
            super.onBackPressed();
            else
            ((MainTabBarFragment) currentFragment).setFirstFragment();
        } else if (drawer != null && drawer.isDrawerOpen(GravityCompat.START) == false)
            drawer.openDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }



    @Override
    public void loadUITheme() {

        super.loadUITheme();

        // Toolbar and title take their colours from ETheme after the base theme is loaded. This
        // also runs from onCreate, so toolbar must already be bound then.
        toolbar.setBackgroundColor(ETheme.backgroundColor);

        TextViews.setDefaultBoldTypeface(tvTitle);
        Views.setTintColor(tvTitle, ETheme.tintColor);



        // The menu icon variant is picked by ETheme.isLight() and takes the place of the drawer
        // indicator turned off in onCreate.
        Drawable menuIcon = Images.getDrawable(ETheme.isLight() ? R.mipmap.menu : R.mipmap.menu_w );
        toolbar.setNavigationIcon(menuIcon);


    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here means this activity's context calls go through the
        // wrapped context from the start.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
