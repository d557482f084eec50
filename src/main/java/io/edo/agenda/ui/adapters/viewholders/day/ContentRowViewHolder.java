/*
 * Fills one compact content row by first resetting its sub-views to a hidden default, then
 * choosing card, strip and text colors by comparing the content's color with the row's color, then
 * showing time, alarm, attachment, description and kind-specific icons and text taken from an
 * EResource. Later blocks can overwrite views set by earlier ones, so the order of the blocks in
 * setContent() decides what is shown when several conditions hold. The static set() inflates a new
 * row into a LinearLayout and binds it in one call.
 */
package io.edo.agenda.ui.adapters.viewholders.day;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.Icons;
import io.edo.ui.views.SmallInfosContainer;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;

public class ContentRowViewHolder extends RecyclerView.ViewHolder {
    /**
     * Size argument passed to every small info icon drawn in the info card.
     */
    public static final int SMALL_INFO_IMAGE_SIZE = 10;

    public CardView cardView;
    public View colorView;
    public ImageView ivBigImage;
    public Button btCheck;

    public CardView cvInfos;
    public ImageView ivSmallImage;
    public ImageView ivSmall2Image;
    public ImageView ivSmall3Image;
    public TextView tvTime;
    public TextView tvDesc;

    public ContentRowViewHolder(final View view) {
        super(view);
        this.cardView = (CardView) view.findViewById(R.id.card_view);
        this.colorView = (View) view.findViewById(R.id.colorView);
        this.ivBigImage = (ImageView) view.findViewById(R.id.iv_bigImage);
        this.cvInfos = (CardView) view.findViewById(R.id.cv_infos);
        this.ivSmallImage = (ImageView) view.findViewById(R.id.iv_smallImage);
        this.ivSmall2Image = (ImageView) view.findViewById(R.id.iv_small2Image);
        this.ivSmall3Image = (ImageView) view.findViewById(R.id.iv_small3Image);
        this.tvTime = (TextView) view.findViewById(R.id.tv_time);
        this.tvDesc = (TextView) view.findViewById(R.id.tv_desc);
        this.btCheck = (Button) view.findViewById(R.id.bt_check);


    }

    /**
     * rowColor may be null and is then treated as 0; hideFromMenu both suppresses the page-date
     * time text and forces the click handler to be attached.
     */
    public void setContent(@ColorInt Integer rowColor, final EResource content, boolean hideFromMenu) {
        /*
         * Defaults
         */
        cardView.setCardBackgroundColor(0);
        // The content id is stored as the row's tag.
        itemView.setTag(content.getId());

        // These views start hidden on every bind because holders are rebound; the later blocks
        // only ever set views to VISIBLE, never back to GONE.
        ivBigImage.setVisibility(View.GONE);
        btCheck.setVisibility(View.GONE);

        cvInfos.setVisibility(View.GONE);
        ivSmallImage.setVisibility(View.GONE);
        ivSmall2Image.setVisibility(View.GONE);
        ivSmall3Image.setVisibility(View.GONE);
        tvTime.setVisibility(View.GONE);

        /*
         * Colors
         */
        int contentColor = content.getUIColor(0);
        // Worked case: a null rowColor and a content color of 0 both become 0, so they match and
        // leave both the card and the strip transparent.
        if (rowColor == null) rowColor = 0;
        if (contentColor == 0) contentColor = rowColor;
        // Matching colors need no contrast; a distinct content color gets a darker strip, and only
        // tasks also get their card filled with it.
        if (contentColor == rowColor) {
            cardView.setCardBackgroundColor(0);
            colorView.setBackgroundColor(0);
        } else {
            colorView.setBackgroundColor(Colors.darker(contentColor));
            if (!content.isTask()) cardView.setCardBackgroundColor(0);
            else {
                cardView.setCardBackgroundColor(contentColor);
                // Tasks adopt their own color as rowColor, so lineColor and the info card colors
                // below are computed against the task's fill instead of the row's.
                rowColor = contentColor;
            }
        }
        // lineColor is one of the two tint colors, picked by getVisibleColor against rowColor; it
        // colors the big icon, the task button and the description text.
        int lineColor = Colors.getVisibleColor(rowColor, Colors.tintColorPrimary, Colors.tintColorSecondary);
        // The info card background derives from rowColor and the icon tint derives from that
        // background, so every small icon and the time text use infoForegroundColor.
        int infoBackgroundColor = SmallInfosContainer.getBackgroundColorFrom(rowColor);
        int infoForegroundColor = SmallInfosContainer.getTintColorFromBackgroundColor(infoBackgroundColor);
        cvInfos.setCardBackgroundColor(infoBackgroundColor);

        /*
         * Prepare data
         */
        final String id = content.getId();
        boolean isDone = content.isDone();
        String contentTimeStr = null;
        // Page date text is prepared only for rows that are not hidden from the menu, have no
        // edo#page parent, are not virtual and have a date.
        if (!hideFromMenu && !content.hasParentWithKind("edo#page") && !content.isVirtual()) {
            if (content.hasDate()) contentTimeStr = MSDate.fromUTC(content.getPageDate()).toString();
        }

        /*
         * Hours and alarm
         */
        if (!isDone) {
            if (content.getLocalStartDate() != null) {
                // A prepared page date takes precedence; otherwise the time of day of the local
                // start date is shown.
                if (contentTimeStr == null) contentTimeStr = new MSDate(content.getLocalStartDate()).getTimeString();

                cvInfos.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                Sydalio.setText(tvTime, contentTimeStr);
                TextViews.setDefaultBoldTypeface(tvTime);

                if (content.hasAlarms()) {
                    cvInfos.setVisibility(View.VISIBLE);
                    ivSmall3Image.setVisibility(View.VISIBLE);
                    ivSmall3Image.setImageDrawable(AgendaIcons.bell(infoForegroundColor, SMALL_INFO_IMAGE_SIZE));
                }


            } else if (contentTimeStr != null) {
                cvInfos.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                Sydalio.setText(tvTime, contentTimeStr);
                TextViews.setDefaultBoldTypeface(tvTime);
            }
        }

        /*
         * Attachments and description
         */
        if (Lists.size(content.getAttachments()) > 0) {
            cvInfos.setVisibility(View.VISIBLE);
            ivSmallImage.setVisibility(View.VISIBLE);
            ivSmallImage.setImageDrawable(Icons.attach(infoForegroundColor, SMALL_INFO_IMAGE_SIZE));

        } else if (Strings.isNotEmpty(content.getDescription())) {
            cvInfos.setVisibility(View.VISIBLE);
            ivSmall2Image.setVisibility(View.VISIBLE);
            ivSmall2Image.setImageDrawable(Icons.quote(infoForegroundColor, SMALL_INFO_IMAGE_SIZE));
        }


        /*
         * Task and text content, or link
         */
        if (content.isTask() || content.isTextContent()) {
            if (content.isTask()) {
                btCheck.setVisibility(View.VISIBLE);
                ivBigImage.setVisibility(View.VISIBLE);
                AgendaUI.Tasks.setTaskButton(lineColor, ivBigImage, btCheck, id, isDone, null);

                // Recurrence reuses ivSmallImage, so for a recurrent task with attachments this
                // icon replaces the attachment icon set above.
                if (content.isRecurrent()) {
                    cvInfos.setVisibility(View.VISIBLE);
                    ivSmallImage.setVisibility(View.VISIBLE);
                    ivSmallImage.setImageDrawable(AgendaIcons.recurrence(infoForegroundColor, SMALL_INFO_IMAGE_SIZE));
                }
            }
            tvDesc.setVisibility(View.VISIBLE);
            String plainText = content.getPlainText();
            Sydalio.setText(tvDesc, plainText);
            TextViews.setDefaultTypeface(tvDesc);
            // Strikethrough follows the done state on every bind.
            TextViews.setStrikethrough(tvDesc, isDone);

        } else if (content.isLink()) {
            ivBigImage.setVisibility(View.VISIBLE);
            ivBigImage.setImageDrawable(AgendaIcons.linkThin(lineColor, null));
            tvDesc.setVisibility(View.VISIBLE);
            // The link label falls back from name to text to web link, taking the first one that
            // is not null.
            if (content.getName() != null) {
                Sydalio.setText(tvDesc, content.getName());
            } else if (content.getText() != null) {
                Sydalio.setText(tvDesc, content.getText());
            } else {
                Sydalio.setText(tvDesc, content.getWebLink());
            }
            TextViews.setDefaultTypeface(tvDesc);
        }

        /*
         * Task list, note and project name
         */
        if (content.isTaskList()) {
            ivBigImage.setVisibility(View.VISIBLE);
            ivBigImage.setImageDrawable(AgendaIcons.taskListThin(lineColor, null));
            tvDesc.setVisibility(View.VISIBLE);
            Sydalio.setText(tvDesc, content.getName());
            TextViews.setDefaultBoldTypeface(tvDesc);

        } else if (content.isNote()) {
            ivBigImage.setVisibility(View.VISIBLE);
            ivBigImage.setImageDrawable(AgendaIcons.noteThin(lineColor, null));
            tvDesc.setVisibility(View.VISIBLE);
            Sydalio.setText(tvDesc, content.getTitleFromText());
            TextViews.setDefaultBoldTypeface(tvDesc);

        } else if (content.isProject()) {
            ivBigImage.setVisibility(View.VISIBLE);
            ivBigImage.setImageDrawable(AgendaIcons.projectThin(lineColor, null));
            tvDesc.setVisibility(View.VISIBLE);
            Sydalio.setText(tvDesc, content.getName());
            TextViews.setDefaultBoldTypeface(tvDesc);
        }


        // The menu click handler is attached when hideFromMenu is set or the content has neither
        // an edo#taskList nor an edo#project parent, and only when the view's context is a
        // BaseActivity, which ContentMenu.open takes as its first argument.
        if (hideFromMenu || (!content.hasParentWithKind("edo#taskList") && !content.hasParentWithKind("edo#project"))) {
            if (itemView.getContext() != null && itemView.getContext() instanceof BaseActivity) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContentMenu.open((BaseActivity) itemView.getContext(), content, v);
                    }
                });
            }
        }


        // Text colors are applied last, after rowColor may have been replaced for tasks.
        tvTime.setTextColor(infoForegroundColor);
        tvDesc.setTextColor(lineColor);
    }


    /*
     * Shortcut
     */
    public static void set(@ColorInt Integer rowColor, final EResource content, LinearLayout container, boolean hideFromMenu) {
        // Each call inflates a fresh row with attachToRoot false, binds it, then appends it, so
        // repeated calls stack rows in the container in call order.
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        ContentRowViewHolder cv = new ContentRowViewHolder(inflater.inflate(R.layout.list_item_small_content, container, false));
        cv.setContent(rowColor, content, hideFromMenu);
        container.addView(cv.itemView);
    }
}
