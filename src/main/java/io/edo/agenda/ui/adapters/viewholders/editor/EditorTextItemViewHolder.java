/*
 * Binds a text or note resource to a card that renders its HTML, falling back to plain text when
 * rendering throws. Two constructor flags shape every binding: borders selects the background
 * color and the bordered background, and limitTextRows enables an eight-line cap for notes. The
 * constructor makes links in the text tappable and forwards taps and long presses on the text to
 * the item view through Views.performActionAvoidingLinkClick. setContent then sets the switch,
 * pin, menu and delete buttons according to the parent and the reference, and passes the pinned,
 * collection and attachment indicators to setInfos.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.ui.views.SmallInfosContainer;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.Lists;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class EditorTextItemViewHolder extends ContentBaseViewHolder {
    /**
     * When false, the card uses the accent background color; for an uncolored, capped note on
     * Lollipop or later it also gets a rounded bordered background.
     */
    boolean borders = true;
    /**
     * Has an effect only for notes; other text items are never line-capped.
     */
    boolean limitTextRows = false;

    public LinearLayout llContent;
    public CardView cardView;
    HtmlTextView textView;
    public ImageButton ibPin;

    public EditorTextItemViewHolder(final BaseActivity activity, final View itemView, boolean limitTextRows, boolean borders) {
        super(activity, itemView);
        this.borders = borders;
        this.limitTextRows = limitTextRows;

        llContent = (LinearLayout) itemView.findViewById(R.id.ll_contentLayout);
        cardView = (CardView) itemView.findViewById(R.id.card_view);

        textView = (HtmlTextView) itemView.findViewById(R.id.tv_desc);
        // LinkMovementMethod makes link spans respond to taps, and Linkify turns recognized web
        // addresses, email addresses and phone numbers into links.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(textView, Linkify.ALL);

        ibMenu = (ImageButton) itemView.findViewById(R.id.ib_menu);
        ibPin = (ImageButton) itemView.findViewById(R.id.ib_pin);

        // Text taps are forwarded to the item view, so tapping text acts like tapping the card;
        // the helper is given the text view so it can handle taps on links.
        textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Views.performActionAvoidingLinkClick(textView, new Runnable() {
                        @Override
                        public void run() {
                            itemView.performClick();
                        }
                    });
                }
            });
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The helper's boolean is returned as the consumed flag for the long press.
                    return Views.performActionAvoidingLinkClick(textView, new Runnable() {
                        @Override
                        public void run() {
                            itemView.performLongClick();
                        }
                    });
                }
        });
    }

    public void setContent(final EResource parent, final EResource content, final EResource contentReference) {
        List<SmallInfosContainer.Item> infosItems = new ArrayList<>();
        int color = content.getUIColor(borders ? ETheme.itemBackgroundColor : ETheme.itemBackgroundColorAccent);
        cardView.setCardBackgroundColor(color);

        // Example: a note in a holder built with limitTextRows false is not capped and shows all
        // its lines.
        boolean isNote = content.isNote() && limitTextRows;
        if(isNote) {
            textView.setMaxLines(8);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        else {
            // The cap and ellipsis are reset explicitly because a recycled holder may still carry
            // them from an earlier capped note.
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setEllipsize(null);
        }

        // The rounded bordered background is used only when all four conditions hold; every other
        // case sets a transparent background, so a recycled view never keeps the previous one.
        if(!borders && !content.hasColor() && AndroidOS.hasLollipop() && isNote)
            llContent.setBackgroundResource(ETheme.bgRoundBorderedBackgroundResource);
        else
            llContent.setBackgroundColor(Color.TRANSPARENT);

        // Any exception from cleaning or rendering the HTML falls back to the plain text, so the
        // card still shows content.
        try {
            String st = content.getHtmlCleaned();
            textView.setHtml(st);
        }
        catch(Exception e) {
            Sydalio.setText(textView, content.getPlainText());
        }

        //buttons
        int textColor = Colors.getVisibleColor(color, Colors.tintColorPrimary, Colors.tintColorSecondary);

        // A parent without an id is treated the same as no parent.
        String parentId = null;
        if(parent != null) {
            parentId = parent.getId();
            parent.getKind();
        }

        // Items inside a parent get a switch button that calls switchTo, and the pin button is
        // hidden.
        boolean isPartOf = parentId != null;
        if(isPartOf) {
            if(ibSwitch != null) {
                ibSwitch.setVisibility(View.VISIBLE);
                ibSwitch.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        closeButtons();
                        new ContentMenu(mActivity, parent, content).switchTo();
                    }
                });
            }

            if(ibPin != null)
                ibPin.setVisibility(View.GONE);
            if(ibMenu != null)
                ibMenu.setVisibility(View.GONE);
        }
        else {
            //pin button
            if(ibPin != null) {
                // The pin icon shows the state at bind time, and clicking it delegates to pin().
                ibPin.setVisibility(View.VISIBLE);
                boolean isPinned = content.isPinned();
                ibPin.setImageResource(isPinned ? R.mipmap.ic_option_pin_filled : R.mipmap.ic_option_pin);
                ibPin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        closeButtons();
                        new ContentMenu(mActivity, parent, content).pin();
                    }
                });
            }

            if(ibSwitch != null)
                ibSwitch.setVisibility(View.GONE);
        }

        //menu
        if(ibMenu != null) {
            ibMenu.setVisibility(View.VISIBLE);
            // Checked in order: a valid reference opens the reference menu; otherwise a valid note
            // opens the note menu; anything else opens the generic menu.
            ibMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeButtons();
                    if (contentReference != null && contentReference.isValid())
                        new ContentMenu(mActivity, null, contentReference).showForReference(v);
                    else if (content.isNote() && content.isValid())
                        new ContentMenu(mActivity, parent, content).showForNote(v, null, false);
                    else
                        new ContentMenu(mActivity, parent, content).show(v, false);
                }
            });
        }

        //delete button
        if(ibDelete != null) {
            //unlink icon for references, trash icon otherwise
            if(contentReference != null)
                ibDelete.setImageDrawable(Icons.unlink(-1, 20));
            else
                ibDelete.setImageResource(R.mipmap.ic_option_trash);

            // For a reference, the click unlinks the reference from this content; otherwise it
            // deletes the resource.
            ibDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeButtons();
                    if(contentReference != null)
                        ContentMenu.removeReference(contentReference.getId(), content.getId(), null);
                    else
                        new ContentMenu(mActivity, parent, content).delete(false);
                }
            });
        }

        //infos
        //pinned?
        if(content.isPinned())
            infosItems.add(new SmallInfosContainer.Item(AgendaIcons.pinnedFilled()));

        //in collection?
        EResource firstCollection = content.getFirstCollection();
        // Only the first collection is shown, labelled with its name.
        if(firstCollection != null)
            infosItems.add(new SmallInfosContainer.Item(Icons.folderFilled(), firstCollection.getName()));

        //attachments?
        int totAttachments = Lists.size(content.getAttachments());
        // Example: with 2 attachments, the indicator shows an attach icon with the label "2".
        if(totAttachments > 0)
            infosItems.add(new SmallInfosContainer.Item(Icons.attach(), totAttachments + ""));

        //set
        textView.setTextColor(textColor);
        // The indicators are passed with the same background color that was applied to the card.
        setInfos(infosItems, color);
    }
}
