/*
 * Builds and shows a dropdown popup from a list of Item entries. Each entry is a separator, a
 * custom view, or a titled entry with an optional icon and a Runnable. show turns the list into
 * library menu entries and gives each non-separator Item its library item's id. It keeps the
 * titled entries in order so a click can run the matching Runnable. The PopupMenu overload first
 * appends every entry of an existing menu as a titled Item. The built popup is kept in droppyMenu
 * so dismiss can close it.
 */
package io.edo.ui.utils;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuCustomItem;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;
import com.shehabic.droppy.animations.DroppyFadeInAnimation;

import io.edo.utils.Lists;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CustomPopupMenu {

    public static class Item {
        /**
         * Starts as a random int so that id-based equals and hashCode work before show swaps in
         * the library item's id; two Items are equal only when their ids match.
         */
        private int id = new Random().nextInt();

        private int iconRes;
        private String title;
        private Runnable action;

        private boolean separator = false;

        private View view;

        /**
         * The no-argument form marks a separator, with no title and no action.
         */
        public Item() {
            this.iconRes = 0;
            this.separator = true;
        }
        public Item(int titleRes, Runnable action) {
            this(0, Strings.get(titleRes), action);
        }

        public Item(String title, Runnable action) {
            this(0, title, action);
        }

        public Item(View view) {
            this.iconRes = 0;
            this.view = view;
        }

        public Item(final MenuItem mi, final MenuItem.OnMenuItemClickListener menuItemClickListener) {
            // Takes the MenuItem's title and forwards a click to the listener with the original
            // MenuItem; with a null listener the click does nothing.
            this(mi.getTitle().toString(), new Runnable() {
                @Override
                public void run() {
                    if (menuItemClickListener != null) {
                        menuItemClickListener.onMenuItemClick(mi);
                    }
                }
            });
        }

        public Item(final MenuItem mi, final PopupMenu.OnMenuItemClickListener menuItemClickListener) {
            this(mi.getTitle().toString(), new Runnable() {
                @Override
                public void run() {
                    if (menuItemClickListener != null) {
                        menuItemClickListener.onMenuItemClick(mi);
                    }
                }
            });
        }

        public Item(int iconRes, String title, Runnable action) {
            this.iconRes = iconRes;
            this.title = title;
            this.action = action;
        }

        public void setId(int id) {
            this.id = id;
        }
        public boolean isView() {
            return view != null;
        }

        public boolean isSeparator() {
            return separator;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            return id == item.id;
        }

        @Override
        public int hashCode() {
            return id;
        }

    }

    DroppyMenuPopup droppyMenu;

    public void show(Activity activity, View view, List<Item> itemList, PopupMenu popupMenu, PopupMenu.OnMenuItemClickListener menuItemClickListener) {
        Item item;

        // A null list is replaced by a new one. A non-null list is appended to in place, so the
        // caller's own list gains the menu entries after its existing items.
        if (itemList == null) {
            itemList = new ArrayList<>();
        }

        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem mi = popupMenu.getMenu().getItem(i);
            item = new Item(mi, menuItemClickListener);
            itemList.add(item);
        }

        show(activity, view, itemList);
    }

    public void show(Activity activity, View view, List<Item> itemList) {
        // With an empty list no new popup is built, and whatever popup an earlier call stored is
        // shown again.
        if (Lists.size(itemList) > 0) {

            DroppyMenuPopup.Builder menu = new DroppyMenuPopup.Builder(activity, view);
            menu.triggerOnAnchorClick(false);
            menu.setOnDismissCallback(new DroppyMenuPopup.OnDismissCallback() {
                @Override
                public void call() {
                }

            });

            menu.setPopupAnimation(new DroppyFadeInAnimation());

            // Only titled entries are collected here, so separators and custom views have no
            // action to run on click.
            final List<Item> menuItems = new ArrayList<>();

            for (Item item : itemList) {
                if (item.isSeparator()) {
                    menu.addSeparator();
                } else if (item.isView()) {
                    DroppyMenuCustomItem customItem = new DroppyMenuCustomItem(item.view);
                    item.setId(customItem.getId());
                    menu.addMenuItem(customItem);
                } else {
                    DroppyMenuItem dropItem = new DroppyMenuItem(item.title, item.iconRes);
                    item.setId(dropItem.getId());
                    menu.addMenuItem(dropItem);
                    menuItems.add(item);
                }
            }

            menu.setOnClick(new DroppyClickCallbackInterface() {
                @Override
                public void call(View v, int id) {
                    if (menuItems.size() > 0) {
                        // The id the library passes to the callback is used as a position in
                        // menuItems.
                        Item item = menuItems.get(id);
                        if (item.action != null) {
                            item.action.run();
                        }
                    }
                }
            });

            droppyMenu = menu.build();
        }
        // droppyMenu stays null until some call has had a non-empty list, so nothing is shown
        // before then.
        if (droppyMenu != null) {
            droppyMenu.show();
        }
    }

    public void dismiss() {
        droppyMenu.dismiss(false);
    }

}
