/*
 * Renders a list of event properties. Each row shows an optional icon, an HTML title, an optional
 * HTML subtitle, and any extra views the property carries, which are moved into the row's
 * container. A property whose action is -1 makes its title and value text selectable.
 * ContactViewHolder separately renders an attendee with photo, display name, email and either
 * organizer or response status; this adapter's getViewHolder does not create it.
 */
package io.edo.agenda.ui.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.db.EResourceContact;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.thumbs.ThumbnailLoader;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.utils.Lists;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * This class provide a View to represent a Dynamic UI which will be rendered inside an Event
 */
public class EventPropertyAdapter extends BaseAdapterRV<EventPropertyAdapter.EventProperty, EventPropertyAdapter.ViewHolder> {

    /**
     * Rows come from dataSet through BaseAdapterRV.
     */
    public EventPropertyAdapter(RecyclerView recyclerView, List<EventProperty> dataSet) {
        super(recyclerView, dataSet);
    }

    @Override
    public ViewHolder getViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, EventProperty item, int position) {
        holder.setContent(item);
    }

    @Override
    public int getLayoutRes(int viewType) {
        // Every view type uses the same layout.
        return R.layout.list_item_event_property;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivIcon;
        HtmlTextView tvName;
        HtmlTextView tvValue;
        LinearLayout llContainer;

        public ViewHolder(View v) {
            super(v);
            ivIcon = (ImageView) v.findViewById(R.id.imageView);
            tvName = (HtmlTextView) v.findViewById(R.id.tv_name);
            tvValue = (HtmlTextView) v.findViewById(R.id.tv_value);

            llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        }

        public void setContent(EventProperty item) {
            // Colors are reapplied on every bind so a recycled row picks up the current theme
            // values.
            loadUITheme();

            if (item.image != null) {
                ivIcon.setImageDrawable(item.image);
                ivIcon.setVisibility(View.VISIBLE);
            } else
                ivIcon.setVisibility(View.GONE);

            tvName.setVisibility(View.VISIBLE);
            tvName.setHtml(item.title);
            if (item.subtitle != null) {
                tvValue.setHtml(item.subtitle);
                tvValue.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared before hiding, so a recycled row cannot keep the previous
                // item's subtitle.
                Sydalio.setText(tvValue, null);
                tvValue.setVisibility(View.GONE);
            }

            llContainer.removeAllViews();
            // With the four-argument EventProperty constructor, views stays the empty list from
            // its initializer, so nothing is added.
            if (Lists.size(item.views) > 0) {
                for (View vv : item.views) {
                    // Android allows a view only one parent, so each view is detached before being
                    // added; this matters when the same property is bound again into another row.
                    Views.removeFromParent(vv);
                    llContainer.addView(vv);
                }
            }
            // The text is selectable only for action -1.
            tvName.setTextIsSelectable(item.action == -1);
            tvValue.setTextIsSelectable(item.action == -1);
        }

        public void loadUITheme() {
            tvName.setTextColor(ETheme.tintColor);
            tvValue.setTextColor(ETheme.valueColor);
            Views.setTintColor(ivIcon, ETheme.listIconColor);
        }

    }

    /**
     * Data for one event row. The four-argument constructor leaves views as an empty list, while
     * the five-argument one replaces it with the caller's list.
     */
    public static class EventProperty {
        public Drawable image;
        public int action;
        public String title, subtitle;

        List<View> views = new ArrayList<>();

        public EventProperty(Drawable image, String title, String subtitle, List<View> views, int action) {
            this.image = image;
            this.title = title;
            this.subtitle = subtitle;
            this.views = views;
            this.action = action;
        }

        public EventProperty(Drawable image, String name, String value, int action) {
            this.image = image;
            this.title = name;
            this.subtitle = value;
            this.action = action;
        }
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto;
        TextView tvTitle;
        TextView tvSubtitle;

        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(0);

        public ContactViewHolder(View view) {
            super(view);
            ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvSubtitle = (TextView) view.findViewById(R.id.tv_subtitle);
        }

        public void setContent(EResourceContact eRC) {
            loadUITheme();

            // The contact icon is shown when there is no thumbnail and is passed to the loader as
            // its fallback, so the photo view is visible in both branches.
            Drawable defaultDrawable = AgendaIcons.contact();

            if (eRC.getThumbnail() != null) {
                thumbnailLoader.setImage(eRC.getThumbnail(), ivPhoto, defaultDrawable, false, false, true);
                ivPhoto.setVisibility(View.VISIBLE);
            } else {
                ivPhoto.setImageDrawable(defaultDrawable);
                ivPhoto.setVisibility(View.VISIBLE);
            }

            tvTitle.setVisibility(View.VISIBLE);
            Sydalio.setText(tvTitle, eRC.getDisplayName());

            // For example, email a@b gives "a@b", a newline, then the status; with no email the
            // subtitle is just the organizer label or the response status.
            String email = eRC.getEmail() != null ? eRC.getEmail() : "";
            String subtitle = email + (!"".equals(email) ? "\n" : "");
            if (eRC.isOrganizer())
                subtitle += Strings.get(R.string.organizer);
            else
                subtitle += eRC.getResponseStatusUI();

            Sydalio.setText(tvSubtitle, subtitle);
            tvSubtitle.setVisibility(View.VISIBLE);
        }

        public void loadUITheme() {
            tvTitle.setTextColor(ETheme.tintColor);
            tvSubtitle.setTextColor(ETheme.valueColor);
        }
    }
}
