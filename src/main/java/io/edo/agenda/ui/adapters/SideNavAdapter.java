/*
 * Builds and binds the rows of a side navigation list: fixed menu sections, some shown only
 * depending on the current user's sync and plan state, followed by a calendar header and one
 * checkbox row per stored or device calendar. load() rebuilds the shared sideNavItems list and
 * hands it to the base adapter, and reload() reruns that on the UI thread before notifying the
 * adapter. Realm change listeners registered in startResultsObserver() call reload() whenever the
 * calendar results or the current user record change, and stopResultsObserver() removes them. Each
 * row's class picks a view type, which picks a layout and a matching ViewHolder whose setContent()
 * fills the row.
 */
package io.edo.agenda.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.db.ECalendarDAO;
import io.edo.db.EContact;
import io.edo.db.EResource;
import io.edo.db.EUserDAO;
import io.edo.db.support.CurrentUser;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class SideNavAdapter extends BaseAdapterRV<SideNavAdapter.SideNavItem, SideNavAdapter.ViewHolder>{
    /**
     * View type codes returned by getViewType(); getLayoutRes() and getViewHolder() each map a
     * code to a layout or holder class, so all three must stay in step when a type is added.
     */
    public static final int VIEW_TYPE_SECTION_ITEM = 0;
    public static final int VIEW_TYPE_SEPARATOR_ITEM = 1;
    public static final int VIEW_TYPE_CHECKBOX_ITEM = 2;

    /**
     * Working list rebuilt by load(); it is cleared first, so every load replaces the rows rather
     * than appending to them.
     */
    public List<SideNavItem> sideNavItems = new ArrayList<>();

    /**
     * Live query over the calendars in the activity's database, kept as a field so a change
     * listener can be attached to it later.
     */
    RealmResults<EResource> mCalendars;
    /**
     * Stays null for unauthenticated users; startResultsObserver() and stopResultsObserver() both
     * check for null before touching it.
     */
    EContact mUser = null;

    BaseActivity activity;


    public SideNavAdapter(BaseActivity activity, RecyclerView recyclerView) {
        super(recyclerView, new ArrayList<SideNavItem>());
        this.activity = activity;
        // Queried before load() runs, since load() iterates mCalendars to build the calendar rows.
        mCalendars = new ECalendarDAO().query(activity.getDB()).findAll();
        if (CurrentUser.isAuthenticated()) {
            mUser = new EUserDAO().findCurrentUser(activity.getDB());
        }

        load();
    }

    /**
     * Rebuilds all rows in display order: fixed sections, then, only if at least one calendar
     * exists in either source, a calendar separator followed by checkbox rows. The optional
     * sections read CurrentUser state at call time, so a change there shows only after the next
     * load().
     */
    public void load() {
        this.sideNavItems.clear();

        addItem(new SectionItem(R.mipmap.ic_menu_search, R.string.search, null));
        addItem(new SectionItem(R.mipmap.ic_menu_diary, R.string.home, null));
        addItem(new SectionItem(R.mipmap.ic_menu_sync, R.string.sync, null));
        // The external calendar sync entry is added only while isOneExternalCalendarSynced()
        // returns false.
        if (!CurrentUser.getPreferences().isOneExternalCalendarSynced()) addItem(new SectionItem(R.mipmap.ic_menu_cal_sync, R.string.syncGoogleCalendar, null));
        addItem(new SectionItem(R.mipmap.ic_menu_webapp, R.string.webAppInfo, null));
        // The upgrade entry appears for users without a premium plan and also for trial users,
        // even when hasPremiumPlan() is true.
        if (!CurrentUser.hasPremiumPlan() || CurrentUser.isTrial()) addItem(new SectionItem(R.mipmap.ic_menu_premium_w, R.string.upgradeToPremium, null));
        addItem(new SectionItem(R.mipmap.ic_menu_feedback, R.string.feedback, null));
        addItem(new SectionItem(R.mipmap.ic_menu_google_assistant, R.string.googleAssistant, null));
        addItem(new SectionItem(R.mipmap.ic_menu_manual, R.string.tips, null));
        addItem(new SectionItem(R.mipmap.ic_menu_settings, R.string.action_settings, null));

        // Calendar ids in this set produce unchecked rows; every other calendar's row starts
        // checked.
        Set<String> hidden = new ECalendarDAO().findAllHidden();
        // Device calendars come from the default Realm instance rather than the activity's
        // database; it is closed only after both loops, and CheckItem copies plain values, so no
        // row keeps a Realm object.
        Realm defaultRealm = Realm.getDefaultInstance();
        List<EResource> deviceCalendars = new ECalendarDAO().findAllDeviceCalendars(defaultRealm);
        if (Lists.size(mCalendars) > 0 || Lists.size(deviceCalendars) > 0) {
            addItem(new SeparatorItem(R.string.calendars));

            if (Lists.size(mCalendars) > 0) {
                for (EResource kal : mCalendars) {
                    boolean isEdo = kal.isEdoCalendar();
                    String name = kal.getName();
                    // Calendars for which isEdoCalendar() is true get a localized subtitle; all
                    // others show their account name after a "Google: " prefix.
                    String subTitle = isEdo ? Strings.get(R.string.yourCalendarOnEdoAgenda) : "Google: " + kal.getAccountName();
                    // getUIColor is given -1 as its fallback, and -1 is the value
                    // CheckItemViewHolder treats as no color, hiding the strip.
                    addItem(new CheckItem(kal.getId(), name, subTitle, kal.getUIColor(-1), kal.getKind(), !hidden.contains(kal.getId())));
                }
            }
            if (Lists.size(deviceCalendars) > 0) {
                for (EResource kal : deviceCalendars) {
                    addItem(new CheckItem(kal.getId(), kal.getName(), kal.getAccountName(), kal.getUIColor(-1), kal.getKind(), !hidden.contains(kal.getId())));
                }
            }
        }
        defaultRealm.close();


        // Hands the rebuilt list to the base adapter; the same list object is passed on every
        // call.
        this.setItems(sideNavItems, false);
    }

    /**
     * Posts load() and the change notification together to the given activity's UI thread, so it
     * can be called from Realm listener callbacks while keeping the list and the displayed rows in
     * step.
     */
    public void reload(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                load();
                notifyDataSetChanging();
            }
        });
    }

    @Override
    public void startResultsObserver() {
        super.startResultsObserver();
        // Any change in the calendar query results triggers a full rebuild of every row rather
        // than a per-row update.
        mCalendars.addChangeListener(new RealmChangeListener<RealmResults<EResource>>() {
            @Override
            public void onChange(RealmResults<EResource> eResources) {
                reload(activity);
            }
        });
        // mUser is only loaded for authenticated users
        if (mUser != null) {
            // Any change to the current user record also triggers a full rebuild.
            mUser.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
                @Override
                public void onChange(RealmModel realmModel, @Nullable ObjectChangeSet changeSet) {
                    reload(activity);
                }
            });
        }
    }

    @Override
    public void stopResultsObserver() {
        super.stopResultsObserver();
        // removeAllChangeListeners clears every listener on these objects, not only those added in
        // startResultsObserver(); the isValid checks skip objects whose Realm is closed or that
        // were deleted.
        if (mCalendars != null && mCalendars.isValid()) mCalendars.removeAllChangeListeners();
        if (mUser != null && mUser.isValid()) mUser.removeAllChangeListeners();
    }


    @Override
    public int getViewType(int position, SideNavAdapter.SideNavItem item) {
        // SeparatorItem is tested before CheckItem; any other non-null item, including a plain
        // SideNavItem, becomes a section row, while null items fall back to the base adapter's
        // type.
        if (item != null) {
            if (item instanceof SeparatorItem) return VIEW_TYPE_SEPARATOR_ITEM;
            if (item instanceof CheckItem) return VIEW_TYPE_CHECKBOX_ITEM;
            else return VIEW_TYPE_SECTION_ITEM;
        } else return super.getViewType(position, item);
    }

    @Override
    public int getLayoutRes(int viewType) {
        if (viewType == VIEW_TYPE_SEPARATOR_ITEM) return R.layout.list_item_menu_separator;
        else if (viewType == VIEW_TYPE_CHECKBOX_ITEM) return R.layout.list_item_menu_checkbox;
        else return R.layout.list_item_menu;
    }

    @Override
    public ViewHolder getViewHolder(final View view, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_CHECKBOX_ITEM: return new CheckItemViewHolder(view);
            case VIEW_TYPE_SEPARATOR_ITEM: return new SeparatorItemViewHolder(view);
            default: return new SectionItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, SideNavAdapter.SideNavItem item, int position) {
        if (item != null) {
            // Null items leave the holder untouched, so it keeps whatever it showed before.
            holder.setContent(item, position, isSelected(position));
        }
    }

    /**
     * contains() relies on equals(), which SideNavItem does not override, so only the exact same
     * instance is rejected; two separate items with equal ids are both added.
     */
    public void addItem(SideNavItem item) {
        if (sideNavItems.contains(item)) {
            return;
        }
        sideNavItems.add(item);
    }

    public void removeItem(SectionItem item) {
        sideNavItems.remove(item);
    }

    /**
     * Base row model; id and title are filled in by each subclass constructor.
     */
    public static class SideNavItem {
        public String id;
        public String title;
    }

    public static class SectionItem extends SideNavItem {
        public final int stringResId;
        public final int imageResId;

        public SectionItem(int ico, int titleStringId, String title) {
            // The id is the decimal string of the title resource id, so two sections built with
            // the same title resource share an id.
            this.id = ""+titleStringId;
            this.imageResId = ico;
            this.stringResId = titleStringId;

            // The title is resolved from the string resource when the item is created.
            this.title = Strings.get(stringResId);
        }
    }

    public static class SeparatorItem extends SideNavItem {

        public SeparatorItem(Integer titleStringId) {
            this.id = ""+titleStringId;
            this.title = Strings.get(titleStringId);
        }
    }

    /**
     * Row model for one calendar: enabled selects the checked or unchecked icon, and a color of -1
     * hides the color strip.
     */
    public static class CheckItem extends SideNavItem {
        public boolean enabled = false;
        public int color;
        public String subTitle, kind;

        public CheckItem(String id, String title, String subTitle, int color, String kind, boolean enabled) {
            this.id = id;
            this.title = title;
            this.subTitle = subTitle;
            this.color = color;
            this.kind = kind;
            this.enabled = enabled;
        }
    }



    /**
     * Base for the three row holders; the adapter calls setContent() with an item whose class
     * matched this holder's view type, and each subclass casts the item to that class.
     */
    public abstract class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

        public abstract void setContent(SideNavItem item, int position, boolean selected);
    }


    public class SectionItemViewHolder extends ViewHolder {
        public final TextView textView;
        public final ImageView imageView;

        public SectionItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.textView);
            imageView = (ImageView) view.findViewById(R.id.imageView);
        }

        @Override
        public void setContent(SideNavItem item, int position, boolean selected) {
            SectionItem i = (SectionItem)item;
            // Text is set from the resource id rather than from the stored title string.
            if (textView != null) Sydalio.setText(textView, i.stringResId);

            // The background is set on every bind, so a recycled holder never keeps a previous
            // row's selection state.
            if (selected) itemView.setBackgroundResource(R.color.edo_gray_extra_dark);
            else itemView.setBackgroundResource(R.drawable.bt_background_black);

            imageView.setImageResource(i.imageResId);
        }
    }


    public class SeparatorItemViewHolder extends ViewHolder {
        public final TextView textView;


        public SeparatorItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.textView);
        }

        @Override
        public void setContent(SideNavItem item, int position, boolean selected) {
            if (textView != null) {
                // Empty or null titles clear the text, so a recycled holder shows no stale label.
                if (Strings.isNotEmpty(item.title)) Sydalio.setText(textView, item.title);
                else Sydalio.setText(textView, null);
            }
        }
    }

    public class CheckItemViewHolder extends ViewHolder {
        public final TextView textView, subTitle;
        public final ImageView imageView;
        public final View colorView;


        public CheckItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.textView);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            colorView = view.findViewById(R.id.colorView);
            subTitle = (TextView) view.findViewById(R.id.tv_subtitle);
        }

        @Override
        public void setContent(SideNavItem item, int position, boolean selected) {
            CheckItem calItem = (CheckItem)item;
            if (Strings.isNotEmpty(item.title)) Sydalio.setText(textView, item.title);
            else Sydalio.setText(textView, null);

            // The subtitle view is hidden entirely when empty, for example for a device calendar
            // with no account name.
            if (Strings.isNotEmpty(calItem.subTitle)) {
                Sydalio.setText(subTitle, calItem.subTitle);
                subTitle.setVisibility(View.VISIBLE);
            } else subTitle.setVisibility(View.GONE);

            // -1 is the no-color value; any other value, including 0, shows the strip.
            if (calItem.color != -1) {
                colorView.setBackgroundColor(calItem.color);
                colorView.setVisibility(View.VISIBLE);
            } else {
                colorView.setVisibility(View.GONE);
            }

            imageView.setImageResource(calItem.enabled ? R.mipmap.ic_checkbox_w_checked : R.mipmap.ic_checkbox_w_unchecked);
        }
    }
}
