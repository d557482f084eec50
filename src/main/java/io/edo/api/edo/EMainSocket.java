/*
 * Receives activity messages from the server over one shared websocket, applies them to the local
 * Realm database, and tracks progress through the queue of pending activities the server
 * announces. Incoming text goes from onMessage into process. process handles the channel
 * handshake, delivery acks and ordinary activities, then calls updateQueueInfo to advance the
 * shared total and processed counters. A total of -1 means no queue is being processed. Progress
 * is broadcast to the UI as an Intent on every step. When it reaches 100% and no resync is
 * required, a debounced end-of-work call and a retry of failed operations follow. Connections
 * start through open, which waits one second on a background thread before connecting.
 */
package io.edo.api.edo;

import android.content.Intent;

import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EWebSocket;
import io.edo.db.EActivity;
import io.edo.db.EActivityDAO;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.db.support.EChannelInfos;
import io.edo.edomobile.App;
import io.edo.ui.utils.eLog;
import io.edo.utils.Debouncer;
import io.edo.utils.EUtils;
import io.edo.utils.Lists;
import io.edo.utils.ThreadQueue;
import io.edo.utils.UINotificationManager;
import io.realm.Realm;

import java.util.List;

/**
 * Singleton class
 */
public class EMainSocket implements EWebSocket.WebSocketEventListener {

    /**
     * Intent action used for every queue-progress broadcast sent by sendQueueInfo.
     */
    public static final String NOTIFICAION_ID_QUEUE_INFO = "io.edo.NOTIFICAION_ID_QUEUE_INFO";
     private static EMainSocket instance = null;
    /**
     * Read and cleared by the next channel message; while set, that message never requires a
     * resync.
     */
    public static boolean justLoggedIn = false;

    private EWebSocket mEWebSocket = null;

    /**
     * Close code from a non-reconnectable close while authenticated; reset to 0 on opening,
     * opening done, any message, or a close while logged out.
     */
    public int lastErrorCode = 0;
    /**
     * True only when the last channel resource was new and the user had not just logged in; blocks
     * the end-of-work step at 100%.
     */
    public boolean requireResyncData = false;
    public long startQueueTime = 0;


    /**
     * -1 means idle, 0 means a queue of unknown size has just been opened, and a positive value is
     * the number of activities expected.
     */
    public int activitiesQueueTotalCount = -1;
    public int activitiesQueueProcessedCount = 0;

    /**
     * Collapses end-of-work requests arriving within 3000 ms into one App callback.
     */
    Debouncer socketEndWorkDebouncer = new Debouncer(3000);

    /**
     * Snapshot of progress sent to the UI; refreshData is set only when refresh was asked for and
     * the queue finished (100%) or failed (error > 0).
     */
    public class QueueProcessInfo {

        public float percent = 0;
        public int error = 0;
        public boolean refreshData = false;

        public QueueProcessInfo(float percent, int error, boolean withRefresh) {
            this.percent = percent;
            this.error = error;

            if(withRefresh && (percent == 100 || (error > 0))) {
                refreshData = true;
            }

        }

        public QueueProcessInfo(float percent, boolean withRefresh) {
            this(percent, 0, withRefresh);
        }

    }

    public static EMainSocket getInstance() {
        if (instance == null) {
            instance = new EMainSocket();
        }

        return instance;
    }

    public EMainSocket() {
        mEWebSocket = new EWebSocket(App.getInstance());
        mEWebSocket.addWebSocketEventListener(this);
    }

    public EWebSocket getWebSocket() {
        return mEWebSocket;
    }


    @Override
    public void onOpening() {
        lastErrorCode = 0;
        activitiesQueueTotalCount = 0;
        activitiesQueueProcessedCount = 0;
        // Total 0 makes getQueuePercent return 0, so the UI starts at 0% until the server
        // announces the real queue size.
        sendQueueInfo(new QueueProcessInfo((float)0, false));
    }

    @Override
    public void onOpen() {
        lastErrorCode = 0;
    }


    @Override
    public void onMessage(Realm realm,String jsonText) {

        lastErrorCode = 0;
        long start = System.currentTimeMillis();

        EActivity activityById = EActivity.fromJson(jsonText);
        if(activityById != null) {
            eLog.w("JPARSER","time " + (System.currentTimeMillis() - start));
            process(realm, activityById, true);
            return;
        }

        List<EActivity> activityQueue = EActivity.fromJsonList(jsonText);
        if(Lists.size(activityQueue) > 0) {
            eLog.w("JPARSER","time " + (System.currentTimeMillis() - start));
            // A list replaces any queue total announced earlier, and only its last activity asks
            // for a delivery ack, so one ack covers the batch.
            setActivitiesQueue(activityQueue.size());

            for(int i = 0; i < activityQueue.size(); i++) {
                EActivity activity = activityQueue.get(i);
                process(realm, activity, i == activityQueue.size()-1);
            }
            return;
        }



        eLog.w("Socket Message", "Error Parsing JSON");

    }

    /**
     * Channel activities configure the queue and return without counting as processed; every other
     * activity is applied or acked and then advances the counters.
     */
    public void process(Realm realm, EActivity activity, boolean sendResponseAck) {


        if(activity.isChannel()) {
            EResource resource = EResource.fromJson(activity.getEntity());
            if(resource != null) {

                requireResyncData = (!resource.isNew.booleanValue() || justLoggedIn) ? false : true;
                justLoggedIn = false;

                // A positive queue size means activities will follow and be counted. A size of 0
                // means nothing is pending, so the channel info is replied at once and progress
                // jumps to 100%.
                if(resource.queueSize > 0) {
                    setActivitiesQueue(resource.queueSize);
                    startQueueTime = System.currentTimeMillis();
                }else {
                    sendChannelInfo(realm, resource.queueSize);
                    resetQueueInfo();
                    sendQueueInfo(new QueueProcessInfo((float)100, false));
                }

            }
            return;
        }

        // Activity and status entities are server replies, so only ack events are forwarded to the
        // socket and nothing is stored.
        if("edo#activity".equals(activity.getEntityKind()) || "edo#status".equals(activity.getEntityKind())) {
            if(activity.isAckEvent()) {
                mEWebSocket.onAck(realm, activity.getId());
            }

        }else if(EActivityDAO.processActivity(realm, activity, true)) {
            // A delivery response goes back only when the activity was applied and the caller
            // asked for an ack.
            if(sendResponseAck) {
                String jsonResponse = EActivity.createDeliveryResponse(activity.getId(), true);
                mEWebSocket.send(jsonResponse);
            }
        }

        updateQueueInfo(realm);

    }


    @Override
    public void onClose(int errorCode) {

        if(CurrentUser.isAuthenticated()) {
            // Reconnectable codes are left to the socket. Any other code is recorded and reported
            // as 100% with that error, with refresh off.
            if(!EWebSocket.canReconnect(errorCode)) {
                lastErrorCode = errorCode;
                sendQueueInfo(new QueueProcessInfo((float) 100, errorCode, false));
            }
        }else {
            lastErrorCode = 0;
        }

    }

    public void open() {

        // The one second sleep runs on the global queue, so the caller is never blocked; an
        // interrupted sleep still connects.
        ThreadQueue.global().async(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    openSync();
                }
        });

    }

     /**
      * Synchronized with an open/opening check, so overlapping open calls start at most one
      * connection.
      */
     synchronized private void openSync() {
        if (!mEWebSocket.isOpen() && !mEWebSocket.isOpening()) {
            mEWebSocket.connect(ERequest.URL_WEBSOCKET());
        }
    }

    public void close() {
        if(mEWebSocket.isOpen()) {
            mEWebSocket.closeConnection();
        }
    }


    /**
     * hbTime is the time elapsed since the socket's connection start; it is sent with the queue
     * size and open and first-heartbeat times as an insert activity over the socket.
     */
    public void sendChannelInfo(Realm realm, int queueSize) {
        EWebSocket webSocket = EMainSocket.getInstance().getWebSocket();
        if(webSocket != null) {
            long hbTime = System.currentTimeMillis() - webSocket.startConnectionTime;
            EResource infos = EChannelInfos.create(queueSize, webSocket.openTime, webSocket.firstHBTime, hbTime);

            String infoData = EActivity.insertActivity(infos, null).toJson();
            webSocket.send(infoData);
        }
    }

    public void setActivitiesQueue(int activitiesQueueSize) {

        this.activitiesQueueTotalCount = activitiesQueueSize;
        this.activitiesQueueProcessedCount = 0;

        sendQueueInfo(0);
    }

    /**
     * The count never goes past the total. When it reaches the total, the channel info is sent and
     * the counters return to idle. With total 3, the third call reaches 3 == 3 and sends 100%.
     * With total -1, nothing increments and nothing matches.
     */
    public void updateQueueInfo(Realm realm) {

        if(activitiesQueueProcessedCount < activitiesQueueTotalCount ) {
            activitiesQueueProcessedCount++;
        }
        sendQueueInfo(0);

        if(activitiesQueueProcessedCount == activitiesQueueTotalCount) {
            sendChannelInfo(realm, activitiesQueueTotalCount);

            resetQueueInfo();

            eLog.i("CHANNEL", "END PROCESS ACTIVITY " + (System.currentTimeMillis() - startQueueTime));
        }

    }

    public boolean isProcessingData() {
        return (activitiesQueueProcessedCount < activitiesQueueTotalCount);
    }

    public void resetQueueInfo() {
        activitiesQueueTotalCount = -1;
        activitiesQueueProcessedCount = 0;
    }

    /**
     * Any percent of 0 or more, or a positive error, is broadcast, with refresh only when a real
     * queue exists. The idle value -1 instead triggers end-of-work. For example, total 4 and
     * processed 1 give 25%.
     */
    public void sendQueueInfo(int error) {
        float percent = getQueuePercent();

        if(percent >= 0 || error > 0) {
            sendQueueInfo(new QueueProcessInfo(percent, error, activitiesQueueTotalCount > 0));
        }else if(percent == -1) {
            sendEndWork();
        }


    }

    public void sendQueueInfo(QueueProcessInfo info) {
        Intent intent = new Intent(EMainSocket.NOTIFICAION_ID_QUEUE_INFO);
        intent.putExtra("percent", info.percent);
        intent.putExtra("error", info.error);
        intent.putExtra("refreshData", info.refreshData);
        UINotificationManager.sendBroadcast(intent);

        // Finishing with no resync pending is the point where debounced end-of-work runs and
        // failed operations are retried in a background transaction.
        if(info.percent == 100 && !requireResyncData) {
            sendEndWork();

            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {

                    EUtils.retryFailedOperations(realm);
                }
            });


        }
    }

    /**
     * Clamps the percent to 100; when idle it stays -1. Refresh is requested once at least one
     * activity was counted.
     */
    public QueueProcessInfo getCurrentQueueInfo() {
        float percent = getQueuePercent();
        percent = (percent > 100) ? 100 : percent;

        return new QueueProcessInfo(percent, lastErrorCode,  activitiesQueueProcessedCount > 0);

    }

    /**
     * A negative total is returned unchanged, so idle yields -1. Otherwise, for example, 2 of 8
     * gives 25.0.
     */
    public float getQueuePercent() {
        if(activitiesQueueTotalCount == 0) {
            return 0;
        }if(activitiesQueueTotalCount < 0) {
            return  activitiesQueueTotalCount;
        }else {
            return (new Float(activitiesQueueProcessedCount) / new Float(activitiesQueueTotalCount)) * 100;
        }
    }



    private void sendEndWork() {

        socketEndWorkDebouncer.asyncCall(new Runnable() {
            @Override
            public void run() {
                App.getInstance().onSocketEndWork();
            }
        });

    }


}
