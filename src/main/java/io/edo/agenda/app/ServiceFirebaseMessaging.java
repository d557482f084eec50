/*
 * Sends this device's Firebase push token to the server. A refreshed token from onNewToken and a
 * token fetched on demand by sendLastPushTokenId both end in sendRegistrationToServer on the
 * global ThreadQueue. That method sends only when the device is online and a user is
 * authenticated. getPushId reports null as the token on any failure, and callers receive that null
 * as a normal result.
 */
package io.edo.agenda.app;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.edo.api.edo.EAuthManager;
import io.edo.db.support.CurrentUser;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.ThreadQueue;

public class ServiceFirebaseMessaging extends FirebaseMessagingService {



    @Override
    public void onNewToken(final String refreshedToken) {
        super.onNewToken(refreshedToken);
        // Sending is moved off the calling thread onto the global ThreadQueue.
        ThreadQueue.global().async(new Runnable() {
            @Override
            public void run() {
                sendRegistrationToServer(ServiceFirebaseMessaging.this, refreshedToken);
            }
        });

    }


    /**
     * Get push id
     *
     * @param onSuccessListener
     */
    public static void getPushId(final OnSuccessListener<String> onSuccessListener) {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        if (firebaseInstanceId != null) {
            firebaseInstanceId.getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // On failure the listener still gets a call, with null as the token.
                            if (!task.isSuccessful()) {
                                Log.w("PUSH", "getInstanceId failed", task.getException());
                                if (onSuccessListener != null) {
                                    onSuccessListener.onSuccess(null);
                                }
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            if (onSuccessListener != null) {

                                onSuccessListener.onSuccess(token);
                            }
                        }
                    });


        } else {
            // A null instance is reported to the listener as a null token.
            Log.w("PUSH", "getInstanceId null");
            if (onSuccessListener != null) {
                onSuccessListener.onSuccess(null);
            }
        }


    }

    /**
     * Received messages are not handled here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }


    /**
     * Send last push token to server
     *
     * @param context
     */
    public static void sendLastPushTokenId(final Context context) {
        // With no authenticated user, no token is fetched at all.
        if (!CurrentUser.isAuthenticated()) {
            return;
        }

        getPushId(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(final String token) {
                ThreadQueue.global().async(new Runnable() {
                    @Override
                    public void run() {
                        // Whatever getPushId produced, null included, is passed on to the send.
                        sendRegistrationToServer(context, token);
                    }
                });
            }
        });
    }

    /**
     * Send the push token to the server.
     */
    synchronized private static void sendRegistrationToServer(final Context context, String token) {
        // Connectivity and authentication are checked again at send time; when either fails the
        // token is dropped, with no retry here. Being synchronized, sends from onNewToken and
        // sendLastPushTokenId run one at a time.
        if (AndroidOS.isInternetOn(context) && CurrentUser.isAuthenticated()) {
            eLog.i("InstanceID", "sending token");
            EAuthManager.sendDevicePushId(context, token);
        }
    }
}
