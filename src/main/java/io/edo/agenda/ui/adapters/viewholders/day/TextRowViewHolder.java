/*
 * Adds a single text row to a day container and picks its text colour from the parent page's
 * colour, so that the text stays readable against it.
 */
package io.edo.agenda.ui.adapters.viewholders.day;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.db.EResource;
import io.edo.utils.Colors;

public class TextRowViewHolder extends RecyclerView.ViewHolder {

    TextView tvDesc;

    public TextRowViewHolder(final View view) {
        super(view);

        tvDesc = view.findViewById(R.id.tv_desc);
    }


    public void setContent(String text) {
        Sydalio.setText(tvDesc, text);
    }



    /**
     * Uses the parent's UI colour, or transparent when the parent is null or invalid, as the
     * background that getVisibleColor weighs when choosing between the primary and secondary
     * tints.
     */
    public static int getTextColorByParent(EResource parent) {
        int headerColor = parent != null && parent.isValid() ? parent.getUIColor(Color.TRANSPARENT) : Color.TRANSPARENT;
        return Colors.getVisibleColor(headerColor, Colors.tintColorPrimary, Colors.tintColorSecondary);
    }

    /**
     * Inflates a new text row, sets its text and colour, and appends it to the end of llContainer.
     */
    public static void set(LinearLayout llContainer, String text, boolean inCard, int color) {
        final LayoutInflater inflater = LayoutInflater.from(llContainer.getContext());
        TextRowViewHolder pageTextHolder = new TextRowViewHolder(inflater.inflate(R.layout.list_item_small_text_content, llContainer, false));
        pageTextHolder.setContent(text);
        pageTextHolder.tvDesc.setTextColor(color);

        llContainer.addView(pageTextHolder.itemView);
    }

}
