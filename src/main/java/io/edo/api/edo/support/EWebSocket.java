/*
 * Keeps one authenticated OkHttp WebSocket to a URL, tracks its state and reconnects it when
 * needed. connect opens the socket, and OkHttp reports back through the listener methods, which
 * set status and pass events on to the registered WebSocketEventListener objects. Liveness rests
 * on server heartbeats: each "hb" text is echoed back and time-stamped, and the socket counts as
 * open only while the last heartbeat is under HB_TIMEOUT old. Outgoing messages with an id are
 * stored through ESocketMessageDAO and flushed once the socket is open, then deleted on
 * acknowledgement. Incoming text is queued and handed to listeners inside one Realm write
 * transaction, and close codes decide between forced logout, token refresh and reconnect.
 */
package io.edo.api.edo.support;

import android.content.Context;

import io.edo.api.edo.EAuthManager;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.db.support.ESocketMessage;
import io.edo.db.support.ESocketMessageDAO;
import io.edo.edomobile.App;
import io.edo.edomobile.NetworkStateListener;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.Debouncer;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * WebSocket
 **/
public class EWebSocket extends WebSocketListener implements NetworkStateListener.NetworkStateReceiverListener {

    /**
     * Standard WebSocket code for a normal closure, and the only close code for which canReconnect
     * returns false.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;

    public static final String TAG = "WebSocketManager";

    /**
     * A heartbeat this old (60 s) or older makes isOpen false and isClosed true, whatever status
     * says.
     */
    public static final long HB_TIMEOUT = 60 * 1000;
    public static final long HB_INTERVAL = 40 * 1000;

    public static enum Status {
        OPENING, OPEN, CLOSED
    }

    // ----------------------------
    // ATTRIBUTES
    // ----------------------------
    private static OkHttpClient okHttpClient;
    /**
     * Rebuilt by setRequest on every connect, so the request carries the auth headers current at
     * that moment.
     */
    Request.Builder mRequestBuilder;
    /**
     * Set to OPENING by onOpeningEvent, to OPEN by onOpenEvent and onMessageEvent, and to CLOSED
     * by onCloseEvent.
     */
    Status status = Status.CLOSED;
    Context mContext;
    /**
     * Stored even when a connect is refused, so the no-argument connect used by reconnect can
     * retry the last URL.
     */
    String mUrl;
    WebSocket mWebSocket;
    Debouncer reconnectDebouncer = new Debouncer(5 * 1000);
    /**
     * Configured with HB_TIMEOUT + 1000 (61 s), one second past the point where isLastHBTooOld
     * turns true.
     */
    Debouncer checkHBDebouncer = new Debouncer(HB_TIMEOUT + 1000);
    /**
     * Starts at 0, so until onOpen stamps it the heartbeat counts as too old and isOpen is false.
     */
    long lastHB = 0;

    ESocketMessageDAO socketMessageDAO = new ESocketMessageDAO() ;

    public interface WebSocketEventListener {
        void onOpening();

        void onOpen();

        /**
         * Called inside the Realm write transaction started by startProcessMessage, so listeners
         * can write through realmDB directly.
         */
        void onMessage(Realm realmDB, String message);

        void onClose(int code);
    }

    // ----------------------------
    // CONSTRUCTOR
    // ----------------------------
    public EWebSocket(Context context) {
        mContext = context;
        // Registers for connectivity changes so that networkAvailable can start a reconnect.
        NetworkStateListener.addListener(mContext, TAG, this, false);
    }

    public void setRequest(String url) {
        mUrl = url;
        mRequestBuilder = new Request.Builder().url(mUrl);

        HashMap<String, String> headers = EAuthManager.getHeaders();

        // A null or empty header map leaves the request without extra headers.
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                mRequestBuilder.addHeader(key, value);
            }
        }
    }

    /**
     * Used by the deferred reconnect task, and does nothing until a URL has been stored.
     */
    private void connect() {
        if (Strings.isNotEmpty(mUrl)) {
            connect(mUrl);
        }
    }

    public synchronized void connect(String url) {

        mUrl = url;

        // canConnect refuses while already OPENING, when no user is authenticated, or without
        // internet. onOpeningEvent sets OPENING before the request is built, so a second call in
        // the meantime is refused.
        if (canConnect()) {
            onOpeningEvent();
            setRequest(url);
            eLog.v(EWebSocket.TAG, "Connecting");
            startConnectionTime = System.currentTimeMillis();
            Request request = mRequestBuilder.build();

            if (okHttpClient == null)
                okHttpClient = new OkHttpClient();

            // The previous socket is closed and cancelled first so it does not stay live alongside
            // the new one. Its later callbacks are dropped by the identity check in onClosing and
            // onFailure.
            if (mWebSocket != null) {
                mWebSocket.close(NORMAL_CLOSURE_STATUS, null);
                try {
                    mWebSocket.cancel();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The returned socket is stored, so callbacks from an earlier socket can be told apart.
            mWebSocket = okHttpClient.newWebSocket(request, this);
        }
    }

    public void reconnect() {

        // Closes first only when the socket is open, and closeConnection itself refuses while
        // messages are pending. The deferred task then connects only if the socket is neither open
        // nor opening.
        if (isOpen())
            closeConnection();

        reconnectDebouncer.asyncCall(new Runnable() {
            @Override
            public void run() {
                eLog.d(TAG, "RECONNECTING");
                if (!isOpen() && !isOpening()) {
                    connect();
                }
            }
        });
    }

    public synchronized void closeConnection() {

        DBManager.sync(new DBManager.Transaction() {
            @Override
            public void execute(final Realm realm) {
                // The check runs in a synchronous DB transaction because the pending count is read
                // from Realm. While pendingCount reports messages for this URL, the socket is left
                // open.
                if (mWebSocket != null && isOpen()
                        && socketMessageDAO.pendingCount(realm, mUrl) <= 0) {
                    eLog.v(EWebSocket.TAG, "Closing");
                    mWebSocket.close(NORMAL_CLOSURE_STATUS, null);
                } else {
                    eLog.w(EWebSocket.TAG, "Can't close some sending in progress");
                }
            }
        });
    }

    public synchronized void send(String msg) {
        // Sends raw text without storing it; with no socket the text is not sent and nothing is
        // reported.
        if (mWebSocket != null) {
            mWebSocket.send(msg);
            eLog.i(EWebSocket.TAG, "SEND| " + msg);
        }
    }

    public synchronized void send(final String id, final String msg) {

        DBManager.sync(new DBManager.Transaction() {
            @Override
            public void execute(final Realm realm) {
                // The message is stored under its id before any send attempt. That way it is kept
                // while the socket is down and flushed by consumeQueue once onOpenEvent runs.
                socketMessageDAO.upsert(realm, new ESocketMessage(id, msg, mUrl));
                consumeQueue(realm);
            }
        });

    }

    private synchronized void consumeQueue(final Realm realm) {
        ESocketMessage firstMessage = socketMessageDAO.findFirstPendingMessage(realm, mUrl);

        // Sends the first pending message for this URL, marks it with status 1 and recurses. It
        // stops when no pending message is found or the socket is no longer open.
        if (firstMessage != null && mWebSocket != null && isOpen()) {
            mWebSocket.send(firstMessage.msg);
            socketMessageDAO.updateStatus(realm, firstMessage._id, 1);
            consumeQueue(realm);
        }
    }

    public void onAck(final Realm realm, final String id) {
        // Removes the stored message for id once the server has acknowledged it.
        socketMessageDAO.delete(realm, id);
    }

    public boolean isOpening() {
        return status == Status.OPENING;
    }

    public boolean isOpen() {
        // Status alone is not enough: OPEN with a heartbeat 60 s or older counts as not open.
        return status == Status.OPEN && !isLastHBTooOld();
    }

    public boolean isClosed() {
        return status == Status.CLOSED || isLastHBTooOld();
    }

    private boolean isLastHBTooOld() {
        // Example: a last heartbeat 61000 ms ago gives 61000 >= 60000, so true; before any
        // heartbeat lastHB is 0 and diff is the whole current epoch time.
        final long diff = System.currentTimeMillis() - lastHB;
        eLog.w(TAG, "How hold is last HB? " + diff);
        return diff >= HB_TIMEOUT;
    }

    private boolean canConnect() {
        return !isOpening() && CurrentUser.isAuthenticated() && AndroidOS.isInternetOn(App.getInstance());
    }


    // -----------------------------------------------------------------
    // METHODS - EVENTS
    // -----------------------------------------------------------------
    public long startConnectionTime = 0;
    public long openTime = 0;
    public long firstHBTime = 0;

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        mWebSocket = webSocket;
        eLog.v(EWebSocket.TAG, "onOpen");
        // lastHB is stamped before onOpenEvent, so isOpen is already true when listeners and the
        // queue flush check it.
        lastHB = System.currentTimeMillis();
        onOpenEvent();
        onHBReceived();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        mWebSocket = webSocket;

        eLog.v(EWebSocket.TAG, "Receiving: " + text);

        // Heartbeats are echoed back and never reach listeners; any other text goes through the
        // message queue.
        if ("hb".equals(text)) {
            send(text);
            onHBReceived();
        } else {
            onMessageEvent(text);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        mWebSocket = webSocket;
        eLog.v(EWebSocket.TAG, "Receiving: " + bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        synchronized (this) {
            // Callbacks from a socket that connect has already replaced are ignored. This way an
            // old socket closing cannot mark the new one closed or trigger a reconnect.
            if (webSocket != mWebSocket) return;
        }
        mWebSocket = webSocket;
        eLog.v(EWebSocket.TAG, "Closing: " + code + " " + reason);
        onCloseEvent(code);
        // Cleared after the close event so send and consumeQueue stop using this socket.
        mWebSocket = null;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        synchronized (this) {
            if (webSocket != mWebSocket) return;
        }
        mWebSocket = webSocket;
        t.printStackTrace();
        // Without an HTTP response, for example on a network error, 410 is reported, which
        // canReconnect accepts.
        onCloseEvent(response != null ? response.code() : 410);
        mWebSocket = null;
    }

    @Override
    public void networkAvailable() {
        if (!isOpening() && !isOpen()) {
            reconnect();
        }
    }

    @Override
    public void networkUnavailable() {

    }


    // -----------------------------------------------------------------
    // METHODS - CALLBACK
    // -----------------------------------------------------------------
    ArrayList<WebSocketEventListener> mWebSocketEventListeners = new ArrayList();

    public void addWebSocketEventListener(WebSocketEventListener listener) {
        // A listener added while a connection is opening gets onOpening at once, since it missed
        // that event.
        if (isOpening()) {
            listener.onOpening();
        }
        mWebSocketEventListeners.add(listener);
    }

    public void removeWebSocketEventListener(WebSocketEventListener listener) {
        mWebSocketEventListeners.remove(listener);
    }

    private void onOpeningEvent() {
        status = Status.OPENING;
        if (mWebSocketEventListeners.size() > 0) {
            for (WebSocketEventListener listener : mWebSocketEventListeners) {
                listener.onOpening();
            }
        }
    }

    private void onOpenEvent() {
        status = Status.OPEN;
        // Milliseconds from connect start to open. firstHBTime is reset so the onHBReceived call
        // that follows in onOpen records its own delay.
        openTime = System.currentTimeMillis() - startConnectionTime;
        firstHBTime = 0;


        // Flushes messages stored by send(id, msg) while the socket was down, in a separate async
        // transaction.
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(final Realm realm) {
                consumeQueue(realm);
            }
        });


        if (mWebSocketEventListeners.size() > 0) {
            for (WebSocketEventListener listener : mWebSocketEventListeners) {
                listener.onOpen();
            }
        }
    }

    private void onHBReceived() {
        lastHB = System.currentTimeMillis();
        if (firstHBTime == 0) {
            firstHBTime = System.currentTimeMillis() - startConnectionTime;
        }

        // Schedules a check through checkHBDebouncer; if the last heartbeat is at least HB_TIMEOUT
        // old when it runs, the socket is reconnected.
        checkHBDebouncer.asyncCall(new Runnable() {
            @Override
            public void run() {
                eLog.w(TAG, "Check last HB");
                if (isLastHBTooOld()) {
                    eLog.w(TAG, "HB TOO OLD");
                    reconnect();
                }
            }
        });
    }

    /**
     * Incoming texts waiting for dispatch, head first; the head is removed only after every
     * listener has seen it.
     */
    ArrayList<String> messagesQueue = new ArrayList();

    private synchronized void onMessageEvent(final String text) {
        // Any incoming text also shows the socket is open.
        status = Status.OPEN;

        messagesQueue.add(text);
        startProcessMessage();
    }

    private synchronized void startProcessMessage() {
        // Size 1 means the queue was empty, so no processing transaction is running yet. Texts
        // that arrive later are only appended, and the running processMessage picks them up
        // because it keeps the head in the list until dispatch ends.
        if (messagesQueue.size() == 1) {
            eLog.d("QUEUE", "START");
            DBManager.writeAsync(new DBManager.WriteTransaction() {
                @Override
                public void execute(Realm realm) {
                    processMessage(realm);
                }
            });
        }
    }

    private synchronized void processMessage(Realm realm) {
        if (messagesQueue.size() > 0) {
            String message = null;
            Iterator<String> iterator = messagesQueue.iterator();
            if (iterator.hasNext()) {
                message = iterator.next();
            }

            // Listeners are copied so onMessage can add or remove listeners without breaking this
            // iteration.
            List<WebSocketEventListener> list = new ArrayList<>(mWebSocketEventListeners);

            if (list.size() > 0) {
                for (WebSocketEventListener listener : list) {
                    if (listener != null) {
                        listener.onMessage(realm, message);
                    }
                }
            }

            iterator.remove();
            // Recurses within the same write transaction until the queue is empty; a burst of N
            // texts takes N nested calls.
            processMessage(realm);
        }
    }

    public void onCloseEvent(int code) {
        status = Status.CLOSED;
        if (mWebSocketEventListeners.size() > 0) {
            for (WebSocketEventListener listener : mWebSocketEventListeners) {
                listener.onClose(code);
            }
        }

        // Codes 4000 and above carry an HTTP status, decoded by getHttpCode. 403 logs out, 401
        // reconnects only after a successful token refresh, and any other code reconnects when
        // canReconnect allows.
        int httpCode = getHttpCode(code);

        if (httpCode == 403) {

            EAuthManager.forceLogout();

        } else if (httpCode == 401) {

            if (EAuthManager.refreshAccessToken()) {
                reconnect();
            }

        } else if (canReconnect(code)) {
            reconnect();
        }
    }

    public static boolean canReconnect(int code) {
        int httpCode = getHttpCode(code);

        // Example: 4503 gives httpCode 503 and code != 1000, so true; 1000 gives httpCode 1000,
        // which fails every clause, so false.
        return code != NORMAL_CLOSURE_STATUS || httpCode <= 400 ||
                httpCode == 401 ||
                httpCode == 410 ||
                httpCode == 503;
    }

    public static int getHttpCode(int code) {
        // Example: 4401 gives 401, while 1006 or 410 are returned unchanged.
        return code >= 4000 ? code - 4000 : code;
    }

}
