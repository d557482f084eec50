/*
 * Handles a received broadcast by starting the main socket service when a user is authenticated,
 * and does nothing otherwise.
 */
package io.edo.edomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.edo.db.support.CurrentUser;

public class BootCompletedReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if(CurrentUser.isAuthenticated()){
            MainSocketService.openSocket(context);
        }
    }
}
