/*
 * Builds server and websocket URLs and runs authenticated HTTP requests, wrapping each result in
 * an EResponse with the activities parsed from its body. Activity requests go through asyncExecute
 * to execute(String), which posts to the v2 path. The get, post, put, delete, upload and download
 * helpers each wrap one HttpRequests call as a RequestTask. All of these end in
 * execute(RequestTask, int), which checks the token and network, handles 403 and 401, parses the
 * body and retries with quadratic back-off. The execute overloads are static synchronized, so only
 * one runs at a time across the class, back-off sleeps included.
 */
package io.edo.api.edo.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.edo.api.edo.EAuthManager;
import io.edo.db.EActivity;
import io.edo.edomobile.App;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.HttpRequests;
import io.edo.utils.ThreadQueue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ERequest {

    /**
     * Not final, and it is the host HOST returns for every URL.
     */
    public static String HOST_PRODUCTION = "service.backend.example";
    public static final String HOST_TEST3 = "servicetest3.backend.example:10443";
    public static final boolean IS_TEST_APP = false;
    /**
     * With IS_TEST_APP false, SHOW_TEST_NOTY and SHOW_CALL are false and SEND_ANALYTICS is true.
     */
    public static final boolean SHOW_TEST_NOTY = false && IS_TEST_APP;
    public static final boolean SEND_ANALYTICS = true || IS_TEST_APP;
    public static final boolean SHOW_CALL = false || IS_TEST_APP;


    public static final String PATH_V2 = "/api/v2/";
    public static final String TAG = "ERequest";
    public static final String SHEME = "https://";
    public static final String WEBSOCKET_SHEME = "wss://";
    /**
     * Retries continue while the attempt number is at most 5, so one request can be retried up to
     * six times after its first try.
     */
    public static final int MAX_ATTEMPS = 5;

    public interface RequestTask {
      public abstract HttpRequests.Response execute();
    }

    public interface ResponseListener {
        public abstract void onResponse(EResponse response);
    }

    private static final String HOST() {
        return HOST_PRODUCTION;
    }

    public static String URL() {
        return SHEME + HOST();
    }

    public static String URL_WEBSOCKET() {
        return WEBSOCKET_SHEME + HOST() +"/ws?l=1";
    }

    public static String URL_WEBSOCKET_RESOURCE_REALTIME() {
        // Realtime sockets use port 7443 on the same host.
        return WEBSOCKET_SHEME + HOST() + ":7443/realtime/";
    }

    public static void asyncExecute(final EActivity requestActivity, final ResponseListener responseListener) {

        // The activity is serialized on the caller's thread before the work is queued, so later
        // changes to it are not sent.
        final String body = requestActivity.toJson();
        ThreadQueue.global().async(new Runnable() {
            @Override
            public void run() {
                EResponse response = ERequest.execute( body);

                if(responseListener != null) {
                    responseListener.onResponse(response);
                }
            }
        });

    }

    synchronized public static EResponse execute(final String requestActivityBody) {

        EResponse response = ERequest.execute(new RequestTask() {
            @Override
            public HttpRequests.Response execute() {
                eLog.d(TAG, "REQUEST BODY: " + requestActivityBody);
                return HttpRequests.execute().post(URL() + PATH_V2, null, EAuthManager.getHeaders(), requestActivityBody);
            }
        });

        //Error & operation conversion to request activity.
         if(response.activitiesCount() == 0) {
            EActivity requestActivity = EActivity.fromJson(requestActivityBody);
            requestActivity.error = new EError(response.code);
            response.setActivity(requestActivity);
        }

        return response;
    }

    synchronized public static EResponse execute(RequestTask requestTask) {
        return ERequest.execute(requestTask, 0);
    }

    /**
     * The attempt argument is the number of retries made so far, 0 on the first call.
     */
    synchronized public static EResponse execute(RequestTask requestTask, int attempt) {
        // These early returns use synthetic codes: 500 for no task, 403 for no access token and
        // 503 for no network. They return before the retry check, so they are never retried.
        if (requestTask == null) {
            return new EResponse(500);
        }

        if(EAuthManager.getAccessToken() == null) {
            return new EResponse(403);

        }else if(!AndroidOS.isInternetOn(App.getInstance())) {
            return new EResponse(503);

        }

        eLog.v(TAG, "REQUEST ATTEMPT: " + attempt);
        HttpRequests.Response response = requestTask.execute();
        EResponse eResponse = new EResponse();

        if (response != null) {

            eResponse = new EResponse(response);
            eLog.i(TAG, "RESPONSE CODE: " + response.code);

            // 403 forces a logout and returns at once, without parsing or retrying.
            if(response.code == 403) {
                EAuthManager.forceLogout();
                return eResponse;
            }

            // After a successful token refresh, the task runs again through execute(RequestTask),
            // which starts the attempt count at 0 again.
            if (response.code == 401 && EAuthManager.refreshAccessToken()) {
                return ERequest.execute(requestTask);
            }

            eLog.v(TAG, "RESPONSE BODY: " + response.content);

            if (response.content != null) {

                // The body is tried as one activity first, then as a list.
                EActivity activity = EActivity.fromJson(response.content);
                if(activity != null ) {
                    eResponse.setActivity(activity);
                }else {
                    eResponse.activities = EActivity.fromJsonList(response.content);
                }
            }

        }

        // Only codes accepted by isRetryError are retried.
        if(eResponse.hasRetryError() && attempt <= MAX_ATTEMPS) {
            int newAttempt = (++attempt);

            // quadratic back-off before retrying
            try {
                // Wait time is newAttempt squared seconds: 1, 4, 9, 16, 25 and then 36 s, about 91
                // s in total across six retries.
                long milliseconds = (newAttempt*newAttempt)*1000;
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return ERequest.execute(requestTask, newAttempt);
        }

        return eResponse;
    }



    /**
     * For example, kind "k", tag 5 and local 2 give URL_WEBSOCKET_RESOURCE_REALTIME() +
     * "k?tag=5&local=2". A null local leaves that parameter out.
     */
    public static String getRealtimeWSURL(String kind, @NonNull Integer tag, @Nullable Integer local) {
        String url = URL_WEBSOCKET_RESOURCE_REALTIME() + kind + "?tag=" + tag;

        if(local != null) {
            url += "&local=" + local.intValue();
        }

        return url;
    }


    /**
     * 502 and 503 are retried; 500 and the code 5000 are not.
     */
    public static boolean isRetryError(int code) {
        return (code > 500 && code != 5000);
    }


    /**
     * The HTTP helpers below go through the same auth checks, 401 refresh and back-off as activity
     * requests.
     */
    public static EResponse get(final String url, final HashMap<String,String> queryParams ) {
        return ERequest.execute(new RequestTask() {
            @Override
            public HttpRequests.Response execute() {
                return HttpRequests.execute().get(url, queryParams, EAuthManager.getHeaders());
            }
        });

    }

    public static EResponse post(final String url, final HashMap<String,String> queryParams, final String jsonBody) {
        return ERequest.execute(new RequestTask() {
            @Override
            public HttpRequests.Response execute() {
                return HttpRequests.execute().post(url, queryParams, EAuthManager.getHeaders(), jsonBody);
            }
        });
    }

    public static EResponse put(final String url, final HashMap<String,String> queryParams, final String jsonBody ) {
        return ERequest.execute(new RequestTask() {
            @Override
            public HttpRequests.Response execute() {
                return HttpRequests.execute().put(url, queryParams, EAuthManager.getHeaders(), jsonBody);
            }
        });
    }

    public static EResponse delete(final String url, final HashMap<String,String> queryParams, final String jsonBody ) {
        return ERequest.execute(new RequestTask() {
            @Override
            public HttpRequests.Response execute() {
                return HttpRequests.execute().delete(url, queryParams, EAuthManager.getHeaders(), jsonBody);
            }
        });
    }


    public static EResponse upload(final File file, final String uploadUrl, final HttpRequests.ProgressListener progressListener) {
        return ERequest.execute(new RequestTask() {
            @Override
            public HttpRequests.Response execute() {
                return HttpRequests.execute().upload(file, uploadUrl, EAuthManager.getHeaders(), progressListener);
            }
        });
    }

    public static EResponse download(final String targetURL, final Map<String, String> queryParams, final File output, final HttpRequests.ProgressListener progressListener) {
        return ERequest.execute(new RequestTask() {
            @Override
            public HttpRequests.Response execute() {
                return HttpRequests.execute().download(targetURL, EAuthManager.getHeaders(), queryParams, output, progressListener);
            }
        });
    }


}
