/*
 * Shows a single-choice list dialog built on EdoDialog, taking its options as string resource ids,
 * a String array or an ArrayList. The options reach the inherited dialog's single-choice list when
 * the views are set up. The selected index is kept in checkPosition. The constructor seeds it,
 * each list tap and setItemChecked overwrite it, and isItemChecked, isChecked and
 * getCheckedPosition read it back. The custom view is null and both setMessage overloads do
 * nothing, so the list is the dialog's only content.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import com.sydalio.android.Sydalio;

import java.util.ArrayList;

public class EdoDialogRadioButton extends EdoDialog {

    String[] opts;
    RadioGroup radioGroup;
    /**
     * -1 means no selection; every constructor overwrites it with the caller's value.
     */
    int checkPosition = -1;

    public EdoDialogRadioButton(Activity activity, int[] opts,int checkPosition) {
        super(activity, false);
        this.checkPosition = checkPosition;
        this.opts = new String[opts.length];
        // Resolves each resource id to text in the same order, so list index i still matches
        // opts[i].
        for (int i=0; i < opts.length; i++) {
            this.opts[i] = Sydalio.getStringNoDefaultValue(activity.getResources(), opts[i]);
        }
    }
    public EdoDialogRadioButton(Activity activity, String[] opts,int checkPosition) {
        super(activity, false);
        this.opts = opts;
        this.checkPosition = checkPosition;
    }

    public EdoDialogRadioButton(Activity activity, ArrayList<String> opts, int checkPosition) {
        super(activity, false);
        // toArray copies the items into a new array, so later changes to the caller's list do not
        // reach the dialog.
        this.opts = opts.toArray(new String[opts.size()]);
        this.checkPosition = checkPosition;
    }

    /**
     * Creates the group before the base init runs, so setItemChecked has a RadioGroup to call
     * check on.
     */
    @Override protected void init() {
        radioGroup = new RadioGroup(context);
        super.init();
    }

    @Override public View getView() {
        return null;
    }

    @Override protected void setAllViews() {
        super.setAllViews();
        setRBTitles();
    }

    /**
     * Writes checkPosition as well as the group, so isItemChecked and getCheckedPosition report
     * pos at once.
     */
    public void setItemChecked(int pos){
        checkPosition = pos;
        radioGroup.check(pos);
    }

    private int getCheckedItemPositionRadio(){
       return radioGroup.getCheckedRadioButtonId();
    }

    public boolean isItemChecked(int pos){
       return checkPosition == pos;
    }

    public void setRBTitles(){
        if (opts != null && opts.length > 0) {
                // Skipped when opts is null or empty, which leaves the dialog without a list;
                // checkPosition -1 preselects nothing.
                dialog.setSingleChoiceItems(opts, checkPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int opts) {
                        // The listener's int is the tapped index; for example, tapping the third
                        // option stores 2.
                        checkPosition = opts;
                    }
                });
        }
    }

    /**
     * Reads checkPosition, which follows list taps, as isItemChecked does.
     */
    public boolean isChecked(int index){
        return  checkPosition == index;
    }
    /**
     * Boxes the primitive field, so the result is never null; -1 is returned when nothing was
     * picked.
     */
    public Integer getCheckedPosition(){
        return checkPosition;
    }

    @Override
    public void setMessage(int stringResId) {
    }

    @Override
    public void setMessage(String message) {
    }
}
