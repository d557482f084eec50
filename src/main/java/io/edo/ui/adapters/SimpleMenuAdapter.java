/*
 * Shows a fixed list of menu entries in either a list or a grid row layout. Each entry has an
 * optional icon, text, background color and click action. SimpleMenuViewHolder.setContent maps one
 * Item onto the row, and the entry's Runnable runs when the row is tapped.
 */
package io.edo.ui.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.utils.Colors;

import java.util.ArrayList;
import java.util.List;

public class SimpleMenuAdapter extends RecyclerView.Adapter<SimpleMenuAdapter.SimpleMenuViewHolder> {

    List<Item> items = new ArrayList<>();
    boolean isList;

    /**
     * Keeps the caller's list itself, so later changes to it appear after a notify call. isList
     * picks the list or the grid item layout for every row.
     */
    public SimpleMenuAdapter(List<Item> items, boolean isList) {
        this.items = items;
        this.isList = isList;
    }

    @NonNull
    @Override
    public SimpleMenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(isList ? R.layout.list_item_simple_image_title : R.layout.grid_item_simple_image_title, parent, false);
        return new SimpleMenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleMenuViewHolder holder, int position) {
        holder.setContent(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SimpleMenuViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;
        public ImageView iv;

        public SimpleMenuViewHolder(View view) {
            super(view);
            iv = view.findViewById(R.id.imageView);
            tv = view.findViewById(R.id.textView);
        }

        /**
         * Every property sets both its present and its absent state, since recycled holders would
         * otherwise keep a previous entry's icon, text, colors or click handler.
         */
        public void setContent(final Item item) {
            if (item.drawable != null) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(item.drawable);
            } else {
                iv.setVisibility(View.GONE);
            }
            if (item.text != null) {
                tv.setVisibility(View.VISIBLE);
                Sydalio.setText(tv, item.text);
            } else {
                tv.setVisibility(View.GONE);
            }
            if (item.backgroundColor != null) {
                itemView.setBackgroundColor(item.backgroundColor);
                // The text color is derived from the background for contrast; without a background
                // color, the default background and the theme tint are used.
                tv.setTextColor(Colors.getContrastColor(item.backgroundColor));
            } else {
                Views.setDefaultBackground(itemView, false);
                tv.setTextColor(ETheme.tintColor);
            }
            if (item.action != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.action.run();
                    }
                });
            } else {
                itemView.setOnClickListener(null);
            }
        }
    }

    public static class Item {

        private Drawable drawable;
        private String text;
        private Runnable action;
        /**
         * Null means no custom color and selects the default background in setContent.
         */
        @ColorInt
        private Integer backgroundColor = null;

        public Item(Drawable drawable, String text, Runnable action) {
            this.drawable = drawable;
            this.text = text;
            this.action = action;
        }

        /**
         * Leaves drawable null, so the icon is hidden.
         */
        public Item(String text, Runnable action) {
            this.text = text;
            this.action = action;
        }

        /**
         * Returns this so it can be chained onto the constructor, e.g. new Item(text,
         * action).setBackgroundColor(color).
         */
        public Item setBackgroundColor(@ColorInt Integer color) {
            backgroundColor = color;
            return this;
        }

        public Integer getBackgroundColor() {
            return backgroundColor;
        }

    }
}
