/*
 * Builds and shows the overflow popup for a content list, runs the sort and filter dialogs behind
 * it, and reports each chosen Action to an OnCompletionListener. show() puts the caller's items
 * first, adds entries that depend on the kind, and opens a CustomPopupMenu on the anchor view.
 * Each entry's Runnable calls one of the static helpers. The sort choice is saved per kind in
 * Preferences under kind + "_sortby", and getSortValue reads the same key back, so list code can
 * order items without reopening the dialog.
 */
package io.edo.agenda.ui.utils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import io.edo.agenda.R;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialogListView;
import io.edo.ui.dialogs.EdoDialogRadioButton;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.EUIUtils;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ContentListMenu {

    /**
     * Suffix of the per-kind preference key; for kind "edo#task" the key is "edo#task_sortby".
     */
    private static final String PREF_SORT_BY = "sortby";
    /**
     * The sort values equal the radio positions in sortDialog (0 = last created, 1 = last
     * modified), so the checked position is stored as is. 0 is also the default when nothing is
     * stored.
     */
    public static final int SORT_BY_LAST_CREATED = 0;
    public static final int SORT_BY_LAST_MODIFIED = 1;

    public enum Action {SORT_BY, SYNC, MOVE, TODO, COMPLETED, ALL, ALL_SPLIT, PINNED, ARCHIVED, SHARE}
    public interface OnCompletionListener {
        void onListActionCompleted(Action action);
    }

    BaseActivity baseActivity;
    View mAnchorView;
    /**
     * Stays null until setOnCompletionListener is called. The menu Runnables read this field when
     * an item is tapped, not when show() runs, so a listener set after show() still receives the
     * action.
     */
    OnCompletionListener mOnCompletionListener;

    CustomPopupMenu customPopupMenu;

    public ContentListMenu(BaseActivity baseActivity, View anchorView) {
        this.baseActivity = baseActivity;
        this.mAnchorView = anchorView;
    }

    /**
     * The optional items keep their given order ahead of the kind-specific entries; a null list
     * adds nothing.
     */
    public void show(final String kind, List<CustomPopupMenu.Item> optionalItems) {

        List<CustomPopupMenu.Item> items = new ArrayList<>();
        if (optionalItems != null)
            items.addAll(optionalItems);

        // Tasks get Move, Filter and Share, and task lists get Sort and Filter. Every other kind,
        // including null, takes the else branch and also gets Sort and Filter.
        if ("edo#task".equals(kind) || "edo#taskList".equals(kind)) {

                if ("edo#task".equals(kind))
                    items.add(new CustomPopupMenu.Item(R.string.moveItems, new Runnable() {
                        @Override
                        public void run() {
                            // Move goes through the connectivity check first, while Share below is
                            // reported at once.
                            executeAndCheckInternetConnection(baseActivity, Action.MOVE, mOnCompletionListener);
                        }
                    }));
                else
                    items.add(new CustomPopupMenu.Item(R.string.sortBy, new Runnable() {
                        @Override
                        public void run() {
                            sortDialog(baseActivity, kind, mOnCompletionListener);
                        }
                    }));

                items.add(new CustomPopupMenu.Item(R.string.filterTheList, new Runnable() {
                    @Override
                    public void run() {
                        filterDialog(baseActivity, kind, mOnCompletionListener);
                    }
                }));

                if ("edo#task".equals(kind))
                    items.add(new CustomPopupMenu.Item(R.string.share, new Runnable() {
                        @Override
                        public void run() {
                            execute(baseActivity, Action.SHARE, mOnCompletionListener);
                        }
                    }));
        } else {

            items.add(new CustomPopupMenu.Item(R.string.sortBy, new Runnable() {
                @Override
                public void run() {
                    sortDialog(baseActivity, kind, mOnCompletionListener);
                }
            }));

            items.add(new CustomPopupMenu.Item(R.string.filterTheList, new Runnable() {
                @Override
                public void run() {
                    filterDialog(baseActivity, kind, mOnCompletionListener);
                }
            }));
        }

        customPopupMenu = new CustomPopupMenu();
        // The keyboard is closed before the popup opens on the anchor view.
        KeyboardUtils.closeKeyboard(baseActivity);
        customPopupMenu.show(baseActivity, mAnchorView, items);
    }


    /**
     * If the offline dialog is shown, nothing is reported now, and the dialog's retry Runnable
     * re-enters this method to repeat the check. Otherwise the action is reported straight away.
     * The listener must not be null here, because it is called without a check.
     */
    public static void executeAndCheckInternetConnection(final BaseActivity baseActivity, final Action action, final OnCompletionListener listener) {
        if (EUIUtils.isInternetOffDialog(baseActivity, new Runnable() {
            @Override
            public void run() {
                executeAndCheckInternetConnection(baseActivity, action, listener);
            }
        }, null))
            return;
        else
            listener.onListActionCompleted(action);
    }

    /**
     * Reports the action with no connectivity check; the listener must not be null.
     */
    public static void execute(final BaseActivity baseActivity, final Action action, final OnCompletionListener listener) {
        listener.onListActionCompleted(action);
    }


    public static void sortDialog(final BaseActivity baseActivity, final String kind, final OnCompletionListener onCompletionListener) {
        // The key is built per kind, so tasks, texts and projects each keep their own sort choice.
        final String sortBy_prefId = kind+"_"+PREF_SORT_BY;
        final Preferences prefs=new Preferences();
        int preChecked= prefs.getInt(sortBy_prefId, SORT_BY_LAST_CREATED);

        final EdoDialogRadioButton radioButtonDialog =new EdoDialogRadioButton(baseActivity,
                new int[]{R.string.lastCreated, R.string.lastModified} , preChecked);
        radioButtonDialog.setTitle(R.string.sortBy);
        radioButtonDialog.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //setLocalValue
                int sortBy= radioButtonDialog.getCheckedPosition();
                // The choice is saved before the listener runs, so the listener sees the new order
                // through getSortValue.
                prefs.put(sortBy_prefId, sortBy);

                radioButtonDialog.dismiss();

                execute(baseActivity, Action.SORT_BY, onCompletionListener);
            }
        });
        // Cancel only dismisses the dialog; no action is reported.
        radioButtonDialog.setOnNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButtonDialog.dismiss();
            }
        });
        radioButtonDialog.show();
    }

    /**
     * Returns SORT_BY_LAST_CREATED for a kind that has never been sorted.
     */
    public static int getSortValue(String kind) {
        final String sortBy_prefId = kind+"_"+PREF_SORT_BY;
        final Preferences prefs=new Preferences();
        return prefs.getInt(sortBy_prefId, SORT_BY_LAST_CREATED);
    }


    /**
     * Kinds other than task, text, task list and project return without showing a dialog.
     */
    public static void filterDialog(final Activity activity, final String kind, final OnCompletionListener onCompletionListener) {
        final Integer[] items;
        if ("edo#task".equals(kind))
             items = new Integer[]{R.string.all, R.string.allSplit, R.string.todo, R.string.completed, R.string.archived};
        else if ("edo#text".equals(kind))
            items = new Integer[]{R.string.all, R.string.pinned, R.string.archived};
        else if ("edo#taskList".equals(kind))
            items = new Integer[]{R.string.all, R.string.pinned, R.string.archived};
        else if ("edo#project".equals(kind))
            items = new Integer[]{R.string.all, R.string.pinned, R.string.archived};
        else
            return;

        final EdoDialogListView listDialog =new EdoDialogListView(activity, items);
        listDialog.setTitle(R.string.filterTheList);
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Action action= Action.ALL;
                // The tapped position is mapped back to its string id and then to an Action;
                // R.string.all falls to default and stays ALL. For example, tapping position 1 for
                // a task list gives R.string.pinned, so the action is PINNED.
                switch (items[position]) {
                    case R.string.todo: action= Action.TODO; break;
                    case R.string.allSplit: action= Action.ALL_SPLIT; break;
                    case R.string.completed: action= Action.COMPLETED; break;
                    case R.string.archived: action= Action.ARCHIVED; break;
                    case R.string.pinned: action= Action.PINNED; break;
                    default: break;
                }

                // Unlike execute, this path tolerates a null listener.
                if (onCompletionListener!=null)
                    onCompletionListener.onListActionCompleted(action);
            }
        });
        listDialog.show();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener=listener;
    }
}
