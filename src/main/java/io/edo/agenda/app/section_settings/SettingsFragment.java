/*
 * Builds the settings screen: a collapsing header with the user's name, email, plan status,
 * storage usage and app version, above a list of setting rows whose contents depend on the user's
 * plan and the Android version. onCreateView fills the header and, for an authenticated user,
 * registers a database listener on the current user record whose changes call reloadUI, which
 * redraws the header and schedules a list rebuild from getAdapter. Each row carries an action
 * code, and the adapter's click listener sends that code to a method that writes a preference,
 * opens a dialog, or hands off to the main activity. A static sync-stop flag is set when an
 * external calendar is added and cleared again in onDestroyView.
 */
package io.edo.agenda.app.section_settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.ServiceFirebaseMessaging;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.agenda.ui.adapters.OptionsAdapter;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ECalendarsUIUtils;
import io.edo.agenda.ui.utils.PlanUI;
import io.edo.agenda.ui.utils.SettingsUI;
import io.edo.api.edo.EAuthManager;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EActivityDAO;
import io.edo.db.EPlanInfo;
import io.edo.db.EStorage;
import io.edo.db.EUserDAO;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBChangesManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.BaseListFragment;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoDialogListView;
import io.edo.ui.utils.Animations;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Toasts;
import io.edo.ui.views.TextViews;
import io.edo.utils.AndroidOS;
import io.edo.utils.AppUtils;
import io.edo.utils.Colors;
import io.edo.utils.EUtils;
import io.edo.utils.ExternalApps;
import io.edo.utils.HttpRequests;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.realm.Realm;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The adapter type parameter is satisfied by the inner SettingsAdapter, which getAdapter creates
 * anew on each list rebuild.
 */
public class SettingsFragment extends BaseListFragment<SettingsFragment.SettingsAdapter> {

    public static final String ARG_DAY_MILLIS = "dayInMillis";

    /**
     * These views are bound from the fragment_settings layout and are read directly by
     * loadUITheme, reloadHeader and setupStoargeUI, so those methods must only run once the view
     * exists.
     */
    @BindView(R.id.toolbar_layout) CollapsingToolbarLayout llHeader;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.ll_plan) LinearLayout llPlan;

    @BindView(R.id.tv_plan) TextView tvPlan;
    @BindView(R.id.tv_name) TextView tvName;
    @BindView(R.id.tv_email) TextView tvEmail;
    @BindView(R.id.tv_storage) TextView tvStorage;
    @BindView(R.id.tv_version) TextView tvVersion;

    @BindView(R.id.app_bar) AppBarLayout appBarLayout;

    /**
     * Created at the start of onCreateView and used only by showPaperPlanUI.
     */
    PlanUI planUI;

    /**
     * Takes no arguments and sets no Bundle on the fragment.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(View parent, ViewGroup container, Bundle savedInstanceState) {

        // Built before the base view is created, so it already exists by the time any row click
        // can reach showPaperPlanUI.
        planUI = new PlanUI(c);

        // Every bound view used in the lines below is touched only after this call returns the
        // inflated layout.
        View markupView = super.onCreateView(parent, container, savedInstanceState);

        // The theme is applied before reloadHeader, so the red plan colour that reloadHeader may
        // set for some statuses is not overwritten by the tint colour.
        loadUITheme(markupView);
        setToolbar(Strings.get(R.string.action_settings));

        Sydalio.setText(tvName,  CurrentUser.getFullName());
        TextViews.setDefaultBoldTypeface(tvName);

        Sydalio.setText(tvEmail,  CurrentUser.getEmailAddress());
        TextViews.setDefaultLightTypeface(tvEmail);

        // True makes setupStoargeUI also refetch the user from the server, and the storage line is
        // redrawn when that fetch succeeds.
        reloadHeader(true);

        // Only authenticated users get the listener; every change to their user record reruns
        // reloadUI, while a deletion is ignored.
        if (CurrentUser.isAuthenticated()) {
            dbChangesManager.setListener(new EUserDAO().findCurrentUser(getDB()), new DBChangesManager.ChangesListener() {
                @Override
                public void onChanged(RealmModel obj) {
                    reloadUI();
                }

                @Override
                public void onDeleted() {

                }
            });
        }

        mRecyclerView.setNestedScrollingEnabled(false);
        if (tvVersion != null) {
            String version = "ver " + AppUtils.getAppVersion(c);
            Sydalio.setText(tvVersion, version);
        }

        return markupView;
    }

    /**
     * Created along with the fragment, so it exists before onCreateView sets its listener;
     * onDestroy removes that listener again.
     */
    DBChangesManager dbChangesManager = new DBChangesManager();

    @Override
    public void onDestroy() {
        super.onDestroy();

        dbChangesManager.removeObjectListener();
    }

    /**
     * While true, reloadRecycleView sleeps 500 ms on a background thread before rebuilding;
     * reloadUI sets it to false after it first runs.
     */
    boolean delayRecycleView = true;

    /**
     * Lets onResume tell its first call apart from later ones; a newly created fragment starts
     * again at false.
     */
    private boolean resume = false;

    /**
     * Can be called from any thread, including the database listener, because all of its work is
     * posted to the UI thread: the header is redrawn without a server refresh, then a list rebuild
     * is scheduled.
     */
    public void reloadUI() {

        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                reloadHeader(false);
                reloadRecycleView();

                delayRecycleView = false;
            }
        });
    }

    /**
     * Rebuilds the list off the UI thread in two hops: a background task that may wait, then a
     * post back to the UI thread where the base class does the real rebuild.
     */
    @Override
    public void reloadRecycleView() {

        ThreadQueue.global().async(new Runnable() {
            @Override
            public void run() {

                if (delayRecycleView) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the rebuild below still goes
                        // ahead.
                        e.printStackTrace();
                    }
                }

                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The qualified super reaches BaseListFragment's version from inside the
                        // anonymous Runnable; calling reloadRecycleView() here would run this
                        // override again and queue the same work forever.
                        SettingsFragment.super.reloadRecycleView();
                    }
                });
            }
        });
    }

    /**
     * Builds the plan label from the two plan flags and the plan status. For example, a user with
     * both plans whose status is "trial" gets "<activePlan>: <premiumPaper> (<trial>)" followed by
     * a new line and the expiry text. isfreshLaunch is passed through as setupStoargeUI's refresh
     * flag.
     */
    public void reloadHeader(boolean isfreshLaunch) {

        String plan_name = Strings.get(R.string.activePlan) + ": ";
        boolean hasPremiumPlan = CurrentUser.hasPremiumPlan();
        boolean hasPaperPlan = CurrentUser.hasPaperPlan();

        if (hasPremiumPlan && hasPaperPlan) {
            plan_name += Strings.get(R.string.premiumPaper);
        } else if (hasPremiumPlan) {
            plan_name += Strings.get(R.string.premium);
        } else if (hasPaperPlan) {
            plan_name += Strings.get(R.string.paper);
        } else {
            // Null marks "no plan", and the branch below then hides both plan views.
            plan_name = null;
        }

        if (plan_name != null) {

            EPlanInfo planInfo = CurrentUser.getPlanInfo();

            // Stays empty when there is no expiry date, so the statuses that append it then add
            // only a trailing new line.
            String willExpireOn = "";
            Long expDate = CurrentUser.getPlanExp();
            if (expDate != null) {
                willExpireOn = Strings.get(R.string.premiumWillExpireOn) + ": "  + new MSDate(expDate).toString();
            }

            // The null check is needed because a switch on a null String throws
            // NullPointerException; any status not listed leaves the label as built above.
            if (planInfo != null && planInfo.getStatus() != null) {

                switch (planInfo.getStatus()) {
                    case "trial":
                        plan_name += " (" + Strings.get(R.string.trial) + ")";
                        plan_name += "\n" + willExpireOn;
                        break;
                    case "trial_expired":
                        plan_name += " (" + Strings.get(R.string.trialExpired) + ")";
                        break;
                    case "payment_failed":
                        plan_name += " (" + Strings.get(R.string.paymentFailed) + ")";
                        plan_name += "\n" + willExpireOn;
                        // Red is set only for payment_failed and expiring; the normal tint is
                        // restored only by loadUITheme.
                        tvPlan.setTextColor(Colors.get(R.color.edo_red_2));
                        break;
                    case "expiring":
                        plan_name += "\n" + willExpireOn;
                        tvPlan.setTextColor(Colors.get(R.color.edo_red_2));
                        break;
                    case "unsubscribed":
                        plan_name += "\n" + willExpireOn;
                        break;
                }
            }

            // The branch is chosen when the user clicks, not when the header is built, so it
            // follows the current plan. Paid premium users go straight to the subscription screen;
            // trial, paper-only and free users first see an explanatory dialog whose "learn more"
            // button leads there.
            View.OnClickListener planClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (CurrentUser.hasPremiumPlan() && !CurrentUser.isTrial()) {

                        SubscriptionActivity.start(c);

                    } else {

                        final EdoDialog edoDialog = new EdoDialog(SettingsFragment.this.c, false);
                        edoDialog.setTitle(R.string.premium);
                        edoDialog.setMessage(R.string.whatIsPremiumDesc);
                        edoDialog.setPositiveButtonText(R.string.ok);
                        edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                edoDialog.dismiss();
                            }
                        });

                        edoDialog.setNegativeButtonText(R.string.learnMore);
                        edoDialog.setOnNegativeClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SubscriptionActivity.start(c);
                                edoDialog.dismiss();
                            }
                        });

                        edoDialog.show();
                    }
                }
            };

            llPlan.setOnClickListener(planClickListener);

            tvPlan.setVisibility(View.VISIBLE);
            llPlan.setVisibility(View.VISIBLE);
            Sydalio.setText(tvPlan, plan_name);
        } else {
            tvPlan.setVisibility(View.GONE);
            llPlan.setVisibility(View.GONE);
        }

        // Runs whether or not a plan row is shown, so the storage line is refreshed every time.
        setupStoargeUI(isfreshLaunch);
    }

    /**
     * A LinkedHashMap keeps insertion order, so language() lists the entries in this order after
     * "auto". The keys are the values stored under PREF_KEY_APP_LANGUAGE.
     */
    public static LinkedHashMap<String, String> languagesMap = new LinkedHashMap<String, String>(){
        {
            put("en", "English");
            put("it", "Italiano");
            put("de", "Deutsch");
            put("es", "Español");
            put("fr", "Français");
            put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
            put("hu", "Magyar");
        }
    };

    public static final String PREF_KEY_APP_LANGUAGE = "appLanguage";

    /**
     * Returns the stored key as it is; getSelectedLanguageTitle treats null as "auto".
     */
    public static String getSelectedLanguageKey() {

        return new Preferences().getString(PREF_KEY_APP_LANGUAGE);
    }

    /**
     * Maps the stored key to its display name; a null key or one not in languagesMap falls back to
     * the localized "auto". For example, "de" gives "Deutsch", while an unlisted key like "pt"
     * gives "auto".
     */
    public static String getSelectedLanguageTitle() {

        String key = getSelectedLanguageKey();
        if (key != null) {
            String title = languagesMap.get(key);
            if (title != null) {
                return title;
            }
        }

        return Strings.get(R.string.auto);
    }

    /**
     * Adds nothing to OptionsAdapter; it only supplies the concrete type that the fragment's base
     * class is parameterized with.
     */
    public class SettingsAdapter extends OptionsAdapter {

        public SettingsAdapter(RecyclerView recyclerView, List<OptionsAdapter.OptionItem> dataset) {
            super(recyclerView, dataset);
        }
    }

    /**
     * Each action code must be unique, because the click listener in getAdapter decides what to do
     * by switching on item.action alone. The constructors with a boolean instead of a subtitle are
     * the ones used for the auto-move toggle row.
     */
    public class SettingItem extends OptionsAdapter.OptionItem {

        public static final int ACTION_LOGOUT = 2;
        public static final int ACTION_INVITE = 3;
        public static final int ACTION_FEEDBACK = 4;
        public static final int ACTION_SYNC = 5;
        public static final int ACTION_MANAGE_EXTERNAL_CALENDARS = 6;

        public static final int ACTION_DATE_FORMAT = 7;
        public static final int ACTION_TIME_FORMAT = 8;
        public static final int ACTION_WEEK_STARTS_ON_MODAY = 9;
        public static final int ACTION_WEEK_STARTS_ON_SUNDAY = 10;

        public static final int ACTION_TIMEZONE = 11;

        public static final int ACTION_PLAN = 12;
        public static final int ACTION_PREMIUM = 13;
        public static final int ACTION_UNSUBSCRIBE = 14;

        public static final int ACTION_AUTOMATION = 15;
        public static final int ACTION_INFO = 16;
        public static final int ACTION_NOTIFICATION_SOUND = 17;
        public static final int ACTION_LANGUAGE = 18;
        public static final int ACTION_THEME = 19;

        public SettingItem(int icon, String title, String subtitle, int action) {
            super(icon, title, subtitle, action);
        }

        public SettingItem(int icon, String title, boolean isSelected, int action) {
            super(icon, title, isSelected, action);
        }

        public SettingItem(Drawable icon, String title, String subtitle, int action) {
            super(icon, title, subtitle, action);
        }

        public SettingItem(Drawable icon, String title, boolean isSelected, int action) {
            super(icon, title, isSelected, action);
        }
    }

    /**
     * Builds the rows in display order each time the list is rebuilt, so conditional rows appear
     * or disappear as the user's state changes. The upgrade row shows for non-premium or trial
     * users, the theme row needs Lollipop, the paper-pairing row shows only without a paper plan,
     * notification settings need Oreo, unsubscribe is offered only for paid premium that is
     * neither expiring nor trial, and logout is always last.
     */
    @Override
    public SettingsAdapter getAdapter(Realm db) {

        // A lighter shade of the bar tint with size 15 is used for every row icon.
        int color = Colors.lighter(ETheme.barItemTintColor);
        int size = 15;

        List<OptionsAdapter.OptionItem> dataset = new ArrayList<>();

        if (!CurrentUser.hasPremiumPlan() || CurrentUser.isTrial()) {
            dataset.add(new SettingItem(AgendaIcons.premium(color, size), Strings.get(R.string.upgradeToPremium), Strings.get(R.string.learnMore), SettingItem.ACTION_PREMIUM));
        }
        if (AndroidOS.hasLollipop()) {
            dataset.add(new SettingItem(ETheme.getThemeIcon(Integer.valueOf(color), Integer.valueOf(size)), AgendaUI.getPremiumFeatureString(R.string.theme), ETheme.getThemeName(),
                    SettingItem.ACTION_THEME));
        }

        // One timestamp feeds both preview subtitles, so the date and time rows show the same
        // moment in the user's current formats.
        MSDate date = new MSDate(System.currentTimeMillis());

        dataset.add(new SettingItem(AgendaIcons.calendar(color ,size), Strings.get(R.string.dateFormat), date.toString(), SettingItem.ACTION_DATE_FORMAT));

        dataset.add(new SettingItem(AgendaIcons.time(color, size), Strings.get(R.string.timeFormat), date.getTimeString(), SettingItem.ACTION_TIME_FORMAT));


        // The row's action records the current setting, and a click stores the opposite value. For
        // example, a Monday start gives ACTION_WEEK_STARTS_ON_MODAY, and clicking it calls
        // setWeekStartsOnMonday(false).
        if (CurrentUser.getPreferences().doesWeekStartsOnMonday()) {
            dataset.add(new SettingItem(AgendaIcons.flag(color, size), Strings.get(R.string.weekStartsOn), Strings.get(R.string.monday), SettingItem.ACTION_WEEK_STARTS_ON_MODAY));
        } else {
            dataset.add(new SettingItem(AgendaIcons.flag(color, size), Strings.get(R.string.weekStartsOn), Strings.get(R.string.sunday), SettingItem.ACTION_WEEK_STARTS_ON_SUNDAY));
        }


        dataset.add(new SettingItem(AgendaIcons.calendarCheck(color, size),
                AgendaUI.getPremiumFeatureString(R.string.autoMoveUnfinishedTasks),
                CurrentUser.getPreferences().isAutoMoveUnfinished(), SettingItem.ACTION_AUTOMATION));

        if (!CurrentUser.hasPaperPlan()) {
            dataset.add(new SettingItem(AgendaIcons.paper(color, size), Strings.get(R.string.pairWithYourAgendaPaper), null, SettingItem.ACTION_PLAN));
        }

        dataset.add(new SettingItem(AgendaIcons.heartEmpty(color, size), Strings.get(R.string.invite), null, SettingItem.ACTION_INVITE));
        dataset.add(new SettingItem(AgendaIcons.megaphone(color, size), Strings.get(R.string.feedback), null, SettingItem.ACTION_FEEDBACK));

        dataset.add(new SettingItem(AgendaIcons.info(color, size), Strings.get(R.string.info), null, SettingItem.ACTION_INFO));

        dataset.add(new SettingItem(Icons.language(color,size), "Language", getSelectedLanguageTitle(), SettingItem.ACTION_LANGUAGE));

        if (AndroidOS.hasOreo()) {
            dataset.add(new SettingItem(AgendaIcons.bellEmpty(color,size), Strings.get(R.string.notificationSettings), (String) null, SettingItem.ACTION_NOTIFICATION_SOUND));
        }

        dataset.add(new SettingItem(AgendaIcons.calendarPlus(color, size), Strings.get(R.string.manageExternalCalendars), null, SettingItem.ACTION_MANAGE_EXTERNAL_CALENDARS));

        if (CurrentUser.hasPremiumPlan() && !CurrentUser.isExpiring() && !CurrentUser.isTrial()) {
            dataset.add(new SettingItem(AgendaIcons.unsubscribe(color, size), Strings.get(R.string.unsubscribe), null, SettingItem.ACTION_UNSUBSCRIBE));
        }

        dataset.add(new SettingItem(AgendaIcons.logout(color, size), Strings.get(R.string.logout), null, SettingItem.ACTION_LOGOUT));

        SettingsAdapter adapter = new SettingsAdapter(mRecyclerView, dataset);

        adapter.setOnItemClickListener(new BaseAdapterRV.OnItemClickListener<OptionsAdapter.OptionItem, OptionsAdapter.OptionViewHolder>() {
            @Override
            public void onItemClick(OptionsAdapter.OptionViewHolder holder, OptionsAdapter.OptionItem item, int position) {

                // The date, time and week cases mark the row as selected before calling a method
                // that writes the new value through EUserDAO to the current database.
                switch (item.action) {
                    case SettingItem.ACTION_LOGOUT:
                        logout();
                        break;

                    case SettingItem.ACTION_INVITE:
                        invite();
                        break;
                    case SettingItem.ACTION_FEEDBACK:
                        feedback();
                        break;
                    case SettingItem.ACTION_INFO:
                        info();
                        break;
                    case SettingItem.ACTION_NOTIFICATION_SOUND:

                        AndroidOS.SettingIntent.startNotificationSettings(c);
                        break;
                    case SettingItem.ACTION_LANGUAGE:

                        language();
                        break;

                    case SettingItem.ACTION_MANAGE_EXTERNAL_CALENDARS:

                        manageExternalCalendars();
                        break;
                    case SettingItem.ACTION_AUTOMATION:

                        SettingsUI.setAutoMoveUnfinishedTasks(c);

                        break;

                    case SettingItem.ACTION_DATE_FORMAT:

                        item.isSelected = true;
                        switchDateFormat();
                        break;
                    case SettingItem.ACTION_TIME_FORMAT:

                        item.isSelected = true;
                        switchTimeFormat();
                        break;
                    case SettingItem.ACTION_WEEK_STARTS_ON_MODAY:

                        item.isSelected = true;
                        setWeekStartsOnMonday(false);
                        break;
                    case SettingItem.ACTION_WEEK_STARTS_ON_SUNDAY:

                        item.isSelected = true;
                        setWeekStartsOnMonday(true);
                        break;

                    case SettingItem.ACTION_TIMEZONE:

                        showTimezonesList();
                        break;
                    case SettingItem.ACTION_THEME:

                        theme();
                        break;

                    case SettingItem.ACTION_PLAN:

                        showPaperPlanUI();
                        break;

                    case SettingItem.ACTION_PREMIUM:

                        premium();
                        break;

                    case SettingItem.ACTION_UNSUBSCRIBE:

                        unsubscribe();
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(OptionsAdapter.OptionViewHolder holder, OptionsAdapter.OptionItem item, int position) {


                // False reports the long press as not handled.
                return false;
            }
        });

        return adapter;
    }

    public void premium() {

        SubscriptionActivity.start(c);
    }

    /**
     * Asks for confirmation, then checks connectivity, shows a loading indicator and calls the
     * server on a background thread. The result is handled back on the UI thread: 200 shows a
     * toast and reloads the screen, 406 shows its own error dialog, and any other code offers a
     * retry that restarts this whole method.
     */
    public void unsubscribe() {

        c.runOnUiThread(new Runnable() {
            public void run() {

                final EdoDialog dialog = new EdoDialog(c, false);
                dialog.setTitle(R.string.unsubscribe);
                dialog.setMessage(R.string.unsubscribeQuestion);
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When this returns true the click stops here; the Runnable passed in
                        // restarts the flow from the confirmation dialog.
                        if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                            @Override
                            public void run() {
                                unsubscribe();
                            }
                        }, null))
                            return;

                        c.loading.show(R.string.loading, R.string.unsubscribe);

                        ThreadQueue.global().async(new Runnable() {
                            @Override
                            public void run() {

                                // The network call runs inside ThreadQueue's background task,
                                // because Android forbids network access on the main thread. On
                                // 200 the user record is fetched again through EUserDAO before the
                                // UI is updated.
                                final HttpRequests.Response response = EAuthManager.unsubscribeFromPremium();
                                if (response.code == 200) {
                                    EUserDAO userDAO = new EUserDAO();
                                    userDAO.getUser(null);
                                }

                                c.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        c.loading.dismiss();
                                        if (response.code == 200) {
                                            //success

                                            c.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Toasts.show(Toasts.Theme.INFO, Strings.get(R.string.unsubscribeSuccess), Toasts.Duration.LONG);
                                                    reloadUI();
                                                }
                                            });

                                        } else if (response.code == 406) {
                                            // A 406 gets a fixed error message and, unlike other
                                            // failures, no retry.
                                            final EdoDialog dialog = new EdoDialog(c, true);
                                            dialog.setMessage(R.string.appleUnsubscribeError);
                                            dialog.show();
                                        } else {
                                            EUIUtils.dialogRetry(c, new Runnable() {
                                                @Override
                                                public void run() {

                                                    unsubscribe();
                                                }
                                            }, null);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Toggles between two patterns: exactly "dd MMM yyyy" becomes "MMM dd yyyy", and any other
     * stored value becomes "dd MMM yyyy". The toast text is built after the write, showing today's
     * date as a preview.
     */
    public void switchDateFormat() {

        new EUserDAO().updateDateFormat(getDB(), CurrentUser.getPreferences().getDF().equals("dd MMM yyyy") ? "MMM dd yyyy" : "dd MMM yyyy");

        c.runOnUiThread(new Runnable() {
            public void run() {
                String hText = new MSDate().toString();
                Toasts.show(Toasts.Theme.SUCCESS, hText, Toasts.Duration.SHORT);
            }
        });
    }

    /**
     * Toggles the stored pattern: a 24-hour setting becomes "hh:mm a" (12-hour with AM/PM), and
     * anything else becomes "HH:mm".
     */
    public void switchTimeFormat() {

        new EUserDAO().updateTimeFormat(getDB(), CurrentUser.getPreferences().is24HourFormat() ? "hh:mm a" : "HH:mm");

        c.runOnUiThread(new Runnable() {
            public void run() {
                String hText = new MSDate().getTimeString();
                Toasts.show(Toasts.Theme.SUCCESS, hText, Toasts.Duration.SHORT);
            }
        });
    }

    /**
     * The argument is the new value to store; the toast reads the preference back rather than
     * using the argument.
     */
    public void setWeekStartsOnMonday(boolean weekStartsOnMonday) {

        new EUserDAO().updateWeekStartsOnMonday(getDB(), weekStartsOnMonday);

        c.runOnUiThread(new Runnable() {
            public void run() {
                String hText = Strings.get(CurrentUser.getPreferences().doesWeekStartsOnMonday() ? R.string.monday : R.string.sunday);
                Toasts.show(Toasts.Theme.SUCCESS, hText, Toasts.Duration.SHORT);
            }
        });
    }

    /**
     * The choices for showTimezonesList; entry i appears at dialog position i + 1, because
     * position 0 is "auto".
     */
    EUtils.ETimeZone[] timeZones = null;

    /**
     * Dialog position 0 stores the empty timezone, and position p stores the first utc id of
     * timeZones[p - 1]. For example, position 3 stores timeZones[2].utc[0]. The list is then
     * rebuilt.
     */
    public void showTimezonesList() {

        String[] list = new String[timeZones.length + 1];
        list[0] = Strings.get(R.string.auto);

        for (int i = 0; i < timeZones.length; i++) {
            list[i+1] = timeZones[i].text;
        }


        final EdoDialogListView edoDialog = new EdoDialogListView(c, list);
        edoDialog.setTitle(R.string.timezone);
        edoDialog.setOnNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edoDialog.dismiss();
            }
        });
        edoDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    new EUserDAO().setTimezone(getDB(), "");           // "" = "auto"
                } else {
                    new EUserDAO().setTimezone(getDB(), timeZones[position - 1].utc[0]);
                }

                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadRecycleView();
                    }
                });
            }
        });
        edoDialog.show();
    }

    /**
     * The dialog message joins two strings with a blank line. Only completion code 200 reloads the
     * screen, which brings in the paper plan in the header and drops the pairing row that
     * getAdapter adds only without a paper plan; other codes change nothing here.
     */
    public void showPaperPlanUI() {

        String message = Strings.get(R.string.agendaPaperPlanMessage) + "\n\n" + Strings.get(R.string.planMessage);

        planUI.showPlanDialog(Strings.get(R.string.pairWithYourAgendaPaper), message, new PlanUI.PlanCompletionListener() {
            @Override
            public void onCompleted(int code) {

                if (code == 200) {
                    //success

                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            reloadUI();
                        }
                    });
                }
            }
        });
    }

    /**
     * ActivityNotFoundException is thrown when no installed app can handle the share intent, and
     * it is turned into a short toast.
     */
    public void invite() {

        try {
            startActivity(ExternalApps.getSharePlainTextIntent("https://invite.example/welcome", Strings.get(R.string.invite)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(c, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwarded only when the host is MainActivity; otherwise the click does nothing. info() below
     * works the same way.
     */
    public void feedback() {

        if (c instanceof MainActivity) {
            ((MainActivity) c).onListItemClickListener(R.string.feedback);
        }
    }

    public void info() {

        if (c instanceof MainActivity) {
            ((MainActivity) c).onListItemClickListener(R.string.info);
        }
    }

    /**
     * Builds two parallel lists from languagesMap and puts "auto" at index 0 of both, so a dialog
     * position picks the matching key. A LinkedHashMap's values() and keySet() follow the same
     * order. For example, position 2 gives "it". After saving, the list is rebuilt so the row's
     * subtitle shows the new choice.
     */
    public void language() {

        ArrayList<String> values = new ArrayList<>(languagesMap.values());
        final List<String> keys = new ArrayList<>(languagesMap.keySet());

        values.add(0, Strings.get(R.string.auto));
        keys.add(0, "");

        EdoDialogListView edoDialog = new EdoDialogListView(c, values);
        edoDialog.setTitle("Language");
        edoDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String language = keys.get(position);
                // The "" placeholder for "auto" becomes null. Null is then stored and passed to
                // Sydalio as the language.
                if ("".equals(language)) {
                    language = null;
                }

                new Preferences().put(PREF_KEY_APP_LANGUAGE, language);
                Sydalio.setLanguage(language);

                Toasts.show("Language Changed Restart Application", Toasts.Duration.LONG);

                reloadRecycleView();
            }
        });
        edoDialog.show();
    }

    /**
     * Dismisses the confirmation before doing anything else. The rest runs only when the host is
     * MainActivity, and logout is called only from the push-id success callback, with that token.
     */
    public void logout() {

        final EdoDialog edoDialog = new EdoDialog(c, false);
        edoDialog.setTitle(R.string.logout);
        edoDialog.setMessage(R.string.logoutMessage);
        edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edoDialog.dismiss();

                if (! (c instanceof MainActivity)) {
                    return;
                }

                ServiceFirebaseMessaging.getPushId(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {

                        c.logout(token);
                    }
                });
            }
        });

        edoDialog.show();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_settings;
    }

    @Override
    public int getListId() {
        return R.id.my_recycler_view;
    }

    @Override
    public int getFabId() {
        return -1;
    }

    @Override
    public int getSwipeRefreshLayoutId() {
        return -1;
    }

    /**
     * Does nothing unless the host is MainActivity. The right button is made INVISIBLE rather than
     * GONE, so it keeps its space, and any child views it holds are removed.
     */
    public void setToolbar(String title) {
        if (c == null || !(c instanceof MainActivity))
            return;

        MainActivity activity = (MainActivity) this.c;
        activity.setTitle(title);
        activity.leftBarButton.setVisibility(View.GONE);
        activity.rightBarButton.setVisibility(View.INVISIBLE);
        activity.rightBarButton.removeAllViews();
    }

    /**
     * With refreshUser true, a server fetch is started, and on success it calls this method again
     * with false, so the refresh never chains further. In the meantime the cached storage is drawn
     * at once. Null storage hides the bar and the label.
     */
    public void setupStoargeUI(boolean refreshUser) {

        if (refreshUser) {
            new EUserDAO().getUser(new BaseServerDAO.WebTransaction() {
                @Override
                public void onComplete(EResponse response) {

                    if (response.isOK()) {

                        c.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setupStoargeUI(false);
                            }
                        });
                    }
                }
            });
        }

        EStorage storage = CurrentUser.getStorage();
        if (storage != null) {
            progressBar.setVisibility(View.VISIBLE);
            tvStorage.setVisibility(View.VISIBLE);

            String actualSpace = storage.getHumanReadableAvailable();
            String totalSpace = storage.getHumanReadableTotal();
            Sydalio.setText(tvStorage, Strings.get(R.string.freeSpaceAvailableOfTotalSpace, actualSpace, totalSpace));

            // The bar is filled with the percentage of used space reported by storage.
            progressBar.setProgress(storage.getUsedPercent());
        } else {
            progressBar.setVisibility(View.GONE);
            tvStorage.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the external calendars; adding a new one stops the sync and starts the Google Calendar sync
     */
    public void manageExternalCalendars() {

        new ECalendarsUIUtils().showCalendars(c, new ECalendarsUIUtils.OnCalendarSelectListener() {
            @Override
            public void onAddNew(int position) {

                // STOP_SYNC is static, so every EActivityDAO user sees it; it stays set until
                // onDestroyView clears it.
                EActivityDAO.STOP_SYNC = true;

                syncGoogleCalendar();
            }
        });
    }

    public void syncGoogleCalendar() {

        if (c instanceof MainActivity) {

            ((MainActivity) c).syncGoogleCalendar();
        }
    }

    public void theme() {

        // chooseTheme runs only when runPremiumFeature calls the Runnable for the "theme" feature.
        AgendaUI.runPremiumFeature(c, "theme", new Runnable() {
            @Override
            public void run() {

                chooseTheme();
            }
        });
    }

    /**
     * Toggles the stored colour: "#000000" becomes "#ffffff", and any other value becomes
     * "#000000". The theme globals are then reloaded. Under MainActivity, an overlay showing the
     * new theme runs a 500 ms circular reveal, after which the fragment and activity are re-themed
     * and the activity restarts 250 ms later. Under any other host, only the stored theme changes.
     */
    public void chooseTheme() {

        String theme = CurrentUser.getColorTheme();
        switch (theme) {
            case "#000000":
                CurrentUser.setColorTheme("#ffffff");
                break;
            default:
                CurrentUser.setColorTheme("#000000");
        }
        ETheme.loadTheme();

        BaseActivity base = getBaseActivity();
        if (base instanceof MainActivity) {

            final MainActivity activity = (MainActivity) base;

            activity.themeAniView.setBackgroundColor(ETheme.backgroundColor);
            Sydalio.setText(activity.tvThemeValue, ETheme.getThemeName());
            activity.tvThemeValue.setTextColor(ETheme.minimalContrastColor);
            // The overlay's icon uses size 50, larger than the 15 used by the list rows.
            activity.tvThemeImage.setImageDrawable(ETheme.getThemeIcon(ETheme.minimalContrastColor, 50));

            Animations.circleRevealExpandAnimation(activity.themeAniView, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The view can be gone by the time the animation ends, so re-theming
                            // is skipped then, while the reloads below still run.
                            if (getView() != null)
                                loadUITheme(getView());

                            // Runs after loadUITheme, so reloadHeader can set the red plan colour
                            // again on top of the freshly applied tint.
                            reloadUI();

                            activity.loadUITheme();

                            ThreadQueue.main().asyncAfter(new Runnable() {
                                @Override
                                public void run() {

                                    activity.restartActivity();
                                }
                            }, 250);
                        }
                    });
                }
            });
        }
    }

    /**
     * Called on every resume; from the second call on, the list is rebuilt so it reflects changes
     * made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The first resume is skipped; later ones refresh the list
        if (resume == false) {
            resume = true;
        } else {
            reloadRecycleView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the flag set when an external calendar is added, so syncing resumes once this
        // screen's view is gone.
        EActivityDAO.STOP_SYNC = false;
    }

    /**
     * Applies the current theme colours to the header, texts and list background. It is called at
     * creation and again after a theme change. It resets the plan text to the tint colour, so it
     * must run before reloadHeader to keep a red status colour.
     */
    @Override
    public void loadUITheme(View parent) {
        super.loadUITheme(parent);

        ETheme.setThemeColors(llHeader);

        tvName.setTextColor(ETheme.tintColor);
        tvEmail.setTextColor(ETheme.tintColor);
        tvStorage.setTextColor(ETheme.tintColor);
        tvPlan.setTextColor(ETheme.tintColor);

        mRecyclerView.setBackgroundColor(ETheme.backgroundColor);

        tvVersion.setTextColor(ETheme.placeholderColor);
    }
}
