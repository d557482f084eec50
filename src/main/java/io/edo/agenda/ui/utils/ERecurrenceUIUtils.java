/*
 * Offers six repeat options in a list dialog and reports the result as a rule string to a
 * CustomRecurrenceDialog.RepeatDialogListener. "No repetition" reports null, and the daily,
 * weekly, monthly and yearly options report the string of a new RRule. The last entry hands the
 * listener on to a CustomRecurrenceDialog.
 */
package io.edo.agenda.ui.utils;

import android.view.View;
import android.widget.AdapterView;

import io.edo.agenda.R;
import io.edo.agenda.ui.views.CustomRecurrenceDialog;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialogListView;
import io.edo.utils.RRule;
import io.edo.utils.Strings;

public class ERecurrenceUIUtils {

    public static final void showDialog(final BaseActivity activity, final String defRepeatRule, final Long startDate, final CustomRecurrenceDialog.RepeatDialogListener listener){

        String[] items = new String[6];
        items[0] = Strings.get(R.string.noRepetition);
        items[1] = Strings.get(R.string.daily);
        items[2] = Strings.get(R.string.weekly);
        items[3] = Strings.get(R.string.monthly);
        items[4] = Strings.get(R.string.yearly);
        items[5] = Strings.get(R.string.custM) + "...";

        final EdoDialogListView dialog = new EdoDialogListView(activity, items);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Maps list position to the RRule tag: position 1 (daily) keeps this 0, 2 (weekly)
                // gives 1, 3 (monthly) gives 2 and 4 (yearly) gives 3.
                int repeatTag = 0;
                switch (position){
                    case 0 : // No repetition
                        // The cast picks which onRuleDone overload gets the null.
                        listener.onRuleDone((String)null);
                        dialog.dismiss();
                        return;
                    // The custom dialog gets the current rule, the start date and the same
                    // listener, so it reports to the caller directly. This list is closed.
                    case 5:
                        CustomRecurrenceDialog customRecurrenceDialog = new CustomRecurrenceDialog(activity, defRepeatRule, startDate, listener);
                        customRecurrenceDialog.show();
                        dialog.dismiss();
                        return;
                    case 3:
                        repeatTag = 2;
                        break;
                    case 4:
                        repeatTag = 3;
                        break;
                    case 2:
                        repeatTag = 1;
                        break;
                }

                // Built from the tag and 1, with the other three arguments null; its toString is
                // what the listener gets.
                RRule rRule = new RRule(repeatTag, 1, null, null, null);
                listener.onRuleDone(rRule.toString());
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
