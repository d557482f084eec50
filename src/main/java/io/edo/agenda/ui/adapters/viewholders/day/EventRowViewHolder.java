/*
 * Builds one compact event row: a colour strip, start and end time labels worked out relative to
 * the page day, and the event name, with a tap opening the event info screen. The static set
 * helpers inflate a new row, bind it with setContent and append it to the given container.
 */
package io.edo.agenda.ui.adapters.viewholders.day;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.EventInfoActivity;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.utils.Colors;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;

public class EventRowViewHolder extends RecyclerView.ViewHolder {

    public View colorView;
    public TextView tvTime;
    public TextView tvTimeEnd;
    public TextView tvDesc;

    public EventRowViewHolder(final View view) {
        super(view);

        colorView = view.findViewById(R.id.colorView);
        tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        // Label colours are fixed once per row from the Colors tint pairs, with 0 passed as the
        // background argument.
        tvTime.setTextColor(Colors.getVisibleColor(0, Colors.tintColorPrimaryLight, Colors.tintColorSecondaryDark));
        tvTimeEnd = (TextView) itemView.findViewById(R.id.tv_time_end);
        tvTimeEnd.setTextColor(Colors.getVisibleColor(0, Colors.tintColorPrimaryVeryLight, Colors.tintColorSecondaryExtraDark));
        tvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
        tvDesc.setTextColor(Colors.getVisibleColor(0, Colors.tintColorPrimary, Colors.tintColorSecondary));
    }

    /**
     * Binds event for the day pageDate. An invalid event leaves the inflated defaults in place,
     * and the row is still appended by set.
     */
    public void setContent(BaseActivity activity, final long pageDate, final EResource event, Boolean showUI) {
        //skip events that are no longer valid (deleted)
        if (event.isValid()) {
            String desc = event.getName();

            // Falls back to the eventButtonBackground colour when the event has none.
            int color = event.getUIColor(Colors.get(R.color.eventButtonBackground));
            colorView.setBackgroundColor(color);

            Long startMillis = event.getLocalStartDate();
            Long endMillis = event.getLocalEndDate();

            // begins means the event started on an earlier day; ends means it continues past this
            // day.
            boolean begins = event.startsBeforeDay(pageDate);
            boolean ends = event.endsAfterDay(pageDate);

            // An event that spans the whole day, is flagged all day, or has no start shows only
            // the all-day label.
            if (begins && ends || event.isAllDay() || startMillis == null) {
                Sydalio.setText(tvTime, Strings.get(R.string.allDay));

                tvTime.setVisibility(View.VISIBLE);
                tvTimeEnd.setVisibility(View.GONE);
            } else {
                MSDate startDate = new MSDate(startMillis);
                MSDate endDate = new MSDate(endMillis);

                // The start time is shown only when the event starts on this day.
                if (!begins) {
                    tvTime.setVisibility(View.VISIBLE);
                    Sydalio.setText(tvTime, startDate.getTimeString());
                } else {
                    tvTime.setVisibility(View.GONE);
                }

                // For an event from 22:00 the day before to 02:00 on this day, begins is true, so
                // only the ends label with 02:00 shows. For 09:00 to 10:00 on the same day, the
                // row shows 09:00 and " - 10:00".
                if (startMillis < endMillis) {
                    if (begins) {
                        Sydalio.setText(tvTimeEnd, Strings.get(R.string.ends) + ": " + endDate.getTimeString());
                        tvTimeEnd.setVisibility(View.VISIBLE);
                    } else if (!ends) {
                        Sydalio.setText(tvTimeEnd, " - " + endDate.getTimeString());
                        tvTimeEnd.setVisibility(View.VISIBLE);
                    } else {
                        tvTimeEnd.setVisibility(View.GONE);
                    }
                } else {
                    tvTimeEnd.setVisibility(View.GONE);
                }
            }

            Sydalio.setText(tvDesc, desc);

            // Every call to set creates a new holder, so the listener never carries over from
            // another event.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventInfoActivity.start(v.getContext(), event, colorView);
                }
            });
        }
    }

    /**
     * Convenience overload that passes a null activity.
     */
    public static void set(long millis, EResource event, LinearLayout llContainer, Boolean showUI, boolean inCard) {
        set(null, millis, event, llContainer, showUI, inCard);
    }

    public static void set(BaseActivity activity, long millis, EResource event, LinearLayout llContainer, Boolean showUI, boolean inCard) {
        final LayoutInflater inflater = LayoutInflater.from(llContainer.getContext());
        EventRowViewHolder reminderHolder = new EventRowViewHolder(inflater.inflate(R.layout.list_item_small_event, llContainer, false));
        reminderHolder.setContent(activity, millis, event, showUI);

        llContainer.addView(reminderHolder.itemView);
    }

}
