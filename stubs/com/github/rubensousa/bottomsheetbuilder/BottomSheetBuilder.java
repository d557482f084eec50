// Stand-in for rubensousa BottomSheetBuilder (not served by any registry here): collects a title, dividers and items for a bottom-sheet dialog listing them.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are shown in the order they are added. Items are kept as MenuItems of one menu, so the
 * click listener gets the chosen one with its id, title and icon.
 */
public class BottomSheetBuilder {

    public static final int MODE_LIST = 0;

    /** One row of the sheet: a title or a divider (item null), or a clickable item. */
    static final class Entry {
        final CharSequence title;
        final MenuItem item;
        final boolean divider;

        Entry(CharSequence title, MenuItem item, boolean divider) {
            this.title = title;
            this.item = item;
            this.divider = divider;
        }
    }

    private final Context context;
    private final Menu menu;
    private final List<Entry> entries = new ArrayList<>();
    private int mode = MODE_LIST;
    private BottomSheetItemClickListener itemClickListener;

    public BottomSheetBuilder(Context context) {
        this.context = context;
        this.menu = new MenuBuilder(context);
    }

    /** Only the list layout exists here. */
    public BottomSheetBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public BottomSheetBuilder addTitleItem(String title) {
        entries.add(new Entry(title, null, false));
        return this;
    }

    public BottomSheetBuilder addDividerItem() {
        entries.add(new Entry(null, null, true));
        return this;
    }

    public BottomSheetBuilder addItem(int id, String title, Drawable icon) {
        MenuItem item = menu.add(Menu.NONE, id, menu.size(), title);
        item.setIcon(icon);
        entries.add(new Entry(title, item, false));
        return this;
    }

    public BottomSheetBuilder addItem(int id, int titleRes, Drawable icon) {
        return addItem(id, context.getString(titleRes), icon);
    }

    public BottomSheetBuilder setItemClickListener(BottomSheetItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    /** A new dialog with the entries added so far; it is not shown yet. */
    public BottomSheetMenuDialog createDialog() {
        return new BottomSheetMenuDialog(context, new ArrayList<>(entries), itemClickListener);
    }
}
