/*
 * Callback receiving a day as milliseconds, a done flag and the clicked view.
 */
package io.edo.agenda.ui.utils;

import android.view.View;

public interface OnDayClickListener {

    void onDayClick(long dayMillis, boolean isDone, View view);
}
