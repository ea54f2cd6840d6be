/*
 * Manages one danmu WebSocket connection per instance, using a DanmuWsClient with itself as the
 * callback. connect ends any old client, creates a fresh one and reports CONNECTING. The socket
 * thread later reports CONNECTED through onOpen, or a not-connected status through onClose, and
 * each is passed to the StatusHandler only when the status actually changes. Incoming text goes
 * straight to the MessageHandler, binary frames are decompressed first, and outgoing strings of
 * 2048 chars or more are sent compressed. A connectivity receiver, added by registerReceiver and
 * removed by disconnect, reconnects to the last URL given to connect; setCallback must come before
 * connect for the CONNECTING status to be seen.
 */
package com.calnovan.modules.aliyunplayer.commentlist.core.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.calnovan.utils.NetworkUtil;
import com.calnovan.utils.ZipStrUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.java_websocket.handshake.ServerHandshake;

import timber.log.Timber;

public class DanmuWsService implements DanmuWsCallback {

    public final static String DEBUG_TAG = "DanmuWsService";
    public static final String WS_URL_FORMAT = "ws://%s:%d";
    public static final String ACTION_START = DanmuWsService.class.getSimpleName() + ".START";
    public static final String ACTION_STOP = DanmuWsService.class.getSimpleName() + ".STOP";
    public static final int MAX_RESP_TIMEOUT = 5 * 60 * 1000;
    public static final int DEBUG_MSG_MAX_LEN = 200;
    /**
     * Counted in chars (String.length), not bytes: a 2048-char message is compressed, while a
     * 2047-char one is sent as text.
     */
    public static final int SIZE_TO_COMPRESS = 2048;
    /**
     * Holds the shared instance from getInstance; instances from createInstance are never stored
     * here.
     */
    private static DanmuWsService sInstance = null;

    private Context mContext;
    private long pongTime = -1;
    private String mHost = "";
    private int mPort = -1;
    private String mUid = "";
    /**
     * Set only by connect(String); this is the URL the connectivity receiver reconnects to.
     */
    private String mConnectUrl = "";

    private DanmuWsClient mWsClient = null;
    /**
     * Millis of the last text, binary, ping or pong received; it is 0 before anything arrives and
     * again after end.
     */
    private long mLastRecvMsgTime = 0;
    /**
     * Millis of the last ping sent by sendPing; a value of 0 lets the first ping through.
     */
    private long mLastSendPing = 0;

    /**
     * Changed only through changeStatus, which is synchronized because it runs both on the
     * caller's thread (in connect) and on the socket thread (in onOpen and onClose).
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.INITIAL;

    private MessageHandler mMessageHandler = null;
    private StatusHandler mStatusHandler = null;

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mContext != null) {
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(mContext);
                boolean isDanmuConnected = isConnected();
                Timber.i("onReceive >>> isNetworkAvailable = " + isNetworkAvailable + ", isDanmuConnected = " + isDanmuConnected + ", mConnectUrl = " + mConnectUrl);
                // Reconnects only when a network is up, no socket is open and connect(String) has
                // stored a URL. Connections made by connect_old are not restored. Each instance,
                // also one made by createInstance, reconnects its own socket.
                if (isNetworkAvailable && !isDanmuConnected && !TextUtils.isEmpty(mConnectUrl)) {
                    connect(mConnectUrl);
                }
            }
        }
    };


    private DanmuWsService() {

    }

    /**
     * Returns a new service, separate from the singleton, with its own client, receiver
     * registration and handlers.
     */
    public static synchronized DanmuWsService createInstance() {
        return new DanmuWsService();
    }

    /**
     * singleton instance of the service
     *
     * @return Self
     */
    public static synchronized DanmuWsService getInstance() {
        // Created lazily under the class lock, so concurrent first calls still share one instance.
        if (sInstance == null) {
            sInstance = new DanmuWsService();
        }
        return sInstance;
    }

    public void registerReceiver(Context context) {
        // Stored so that unregisterReceiver and the receiver's network check both use this same
        // context.
        mContext = context;
        writePrint("registerReceiver >>> ");
        try {
            // A registration failure is printed and ignored, which leaves the service without
            // automatic reconnect.
            mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        writePrint("unregisterReceiver >>> ");
        try {
            if (mContext != null) {
                // Android throws when unregistering a receiver that was never registered; the
                // catch absorbs that.
                mContext.unregisterReceiver(mConnectivityReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getLastRecvMsgTime() {
        return mLastRecvMsgTime;
    }
    public long getLastPingTime() {
        return mLastSendPing;
    }

    /**
     * Closes and drops the current client and resets both timestamps, without reporting any
     * status. Because DanmuWsClient.close clears its callback first, this client's onClose is not
     * forwarded.
     */
    private void end() {

        writePrint("end WsService");
        if (mWsClient != null) {
            mWsClient.close();
            mWsClient = null;
            writePrint("end WsService mWsClient = null.");
        }
        mLastRecvMsgTime = 0;
        mLastSendPing = 0;
    }


    public void connect_old(String host, int port, String uid) {
        writePrint("--------------------------------------connect");
        String wsUrl = String.format(Locale.US, WS_URL_FORMAT, host, port);
        writePrint("Connecting with URL: " + wsUrl);

        mHost = host;
        mUid = uid;
        mPort = port;

        // A malformed URL makes URI.create throw here, before any old client is ended.
        URI url = URI.create(wsUrl);
        if (mWsClient != null) {
            writePrint("connect: this.mWsClient != null, first end() it");
            end();
        }

        // 重连
        mWsClient = new DanmuWsClient(url, this);
        // client自带轮询机制, 由发ping控制
        mWsClient.setConnectionLostTimeout(0);
        writePrint(String.format("connect new mWsClient = %s", mWsClient));
        // before the socket thread starts, so CONNECTING never comes after its CONNECTED
        changeStatus(ConnectionStatus.CONNECTING);
        mWsClient.connect();
    }

    public void connect(String wsUrl) {
        // Stored before anything else so the connectivity receiver can repeat this same call
        // later.
        mConnectUrl = wsUrl;
        writePrint("--------------------------------------connect");
        writePrint("Connecting with URL: " + wsUrl);

        URI url = URI.create(wsUrl);
        if (mWsClient != null) {
            writePrint("connect: this.mWsClient != null, first end() it");
            end();
        }

        // 重连
        mWsClient = new DanmuWsClient(url, this);
        // client自带轮询机制, 由发ping控制
        mWsClient.setConnectionLostTimeout(0);
        writePrint(String.format("connect new mWsClient = %s", mWsClient));
        // before the socket thread starts, so CONNECTING never comes after its CONNECTED
        changeStatus(ConnectionStatus.CONNECTING);
        // Returns at once; the handshake runs on the client's own thread, which later calls onOpen
        // or onClose.
        mWsClient.connect();
    }


    public boolean isConnected() {
        // A client that is still in its handshake counts as not connected.
        return mWsClient != null && mWsClient.isOpen();
    }


    public void sendPing() {
        if (mWsClient != null && mWsClient.isOpen()) {
            writePrint("--------------------------------------sendPing");
            // 限制发ping的频率
            if ((System.currentTimeMillis() - mLastSendPing) / 1000 > 2 * 60) {
                mLastSendPing = System.currentTimeMillis();
                mWsClient.sendPing();
            } else {
                writePrint(
                        "cancel frequent sendPing when interval < 30, this time is: "
                                + (System.currentTimeMillis() - mLastSendPing) / 1000);
            }
        }
    }


    public void disconnect() {
        writePrint("disconnect");
        // Unregistering comes first so a broadcast cannot reconnect while the client is being
        // ended; no status is reported and mConnectUrl is kept.
        unregisterReceiver();
        end();
    }

    private synchronized void changeStatus(ConnectionStatus newStatus) {
        writePrint("changeStatus -> " + newStatus.toString());
        // Repeats are dropped, so reporting CONNECTING twice reaches the handler once.
        if (connectionStatus != newStatus) {
            connectionStatus = newStatus;
            if (mStatusHandler != null) {
                mStatusHandler.handleStatus(newStatus);
            }
        }
    }

    public void setCallback(MessageHandler messageHandler, StatusHandler statusHandler) {
        // Passing null clears a handler; messages or status changes after that are dropped.
        if (mMessageHandler != messageHandler) {
            mMessageHandler = messageHandler;
        }
        if (mStatusHandler != statusHandler) {
            mStatusHandler = statusHandler;
        }
    }


    public void sendString(String msg) {
        int msgLen = msg.length();
        writePrint("sendString message length: " + msgLen);
        // For example, 3000 chars go out through sendZcmp as one binary frame, while 500 chars go
        // out as a text frame.
        if (msgLen >= SIZE_TO_COMPRESS) {
            sendZcmp(msg);
        } else {
            send(msg);
        }
    }

    protected void send(String msg) {
        writePrint("try send");
        writePrint(String.format("try send mWsClient = %s", mWsClient));
        // Nothing is queued: a message sent while the client is null or still connecting is
        // dropped without notice.
        if (mWsClient != null && mWsClient.isOpen()) {
            writePrint("send mWsClient is ok, invoked");
            writePrint("send: " + msg);
            mWsClient.send(msg);
        }
    }


    protected void sendZcmp(String msg) {
        writePrint("try sendZcmp");
        if (mWsClient != null && mWsClient.isOpen()) {
            writePrint("sendZcmp mWsClient is ok, invoked");
            writePrint("send: " + msg);
            byte[] bytesZcmp;
            writePrint("sendStringZcmp before zip length: " + msg.length());
            try {
                // If compression fails, the message is dropped after the trace is printed.
                bytesZcmp = ZipStrUtil.compressToBytes(msg);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            writePrint("sendStringZcmp after zip length: " + bytesZcmp.length);
            mWsClient.send(bytesZcmp);
        }
    }



    @Override
    public void onOpen(ServerHandshake handshakedata) {
        writePrint("onOpen ");
        // Runs on the socket thread after connect has already set CONNECTING, so the handler sees
        // CONNECTING before CONNECTED.
        changeStatus(ConnectionStatus.CONNECTED);
    }

    @Override
    public void onMessage(String message) {
        mLastRecvMsgTime = System.currentTimeMillis();
        writePrint("onMessage length = " + message.length());
        if (mMessageHandler != null) {
            mMessageHandler.handleMessage(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // Every binary frame is treated as compressed text, and array() reads the buffer's whole
        // backing array.
        writePrint("onMessageBytes zip length = " + bytes.array().length);
        mLastRecvMsgTime = System.currentTimeMillis();
        String msg;
        try {
            // A frame that fails to decompress is dropped, although the receive time has already
            // been updated.
            msg = ZipStrUtil.unCompressFromBytes(bytes.array());
            writePrint("onMessageBytes unzip length = " + msg.length());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (mMessageHandler != null) {
            mMessageHandler.handleMessage(msg);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        writePrint("--------------------------------------onClose:code = " + code + " reason = " + reason + " remote =" + remote);
        // Only these reason substrings map to UNREACHABLE. Any other close, including a normal
        // server close, is reported as USERDISCONNECT. end() then clears the client, so
        // isConnected is false and the receiver can reconnect. A client is never open while its
        // own close is reported, so an open one here replaced the closing one and stays.
        if (isConnected()) {
            return;
        }
        if (reason.contains("ECONNREFUSED") || reason.contains("ETIMEOUT") || reason.contains("EHOSTUNREACH")) {
            // 连接初始化阶段, 对方主动拒绝或超时, 提前以NotConnected抛出
            changeStatus(ConnectionStatus.NOTCONNECTED_UNREACHABLE);
        } else {
            changeStatus(ConnectionStatus.NOTCONNECTED_USERDISCONNECT);
        }
        end();
    }

    @Override
    public void onError(Exception ex) {
        // Errors are only logged; status changes happen only in onClose.
        ex.printStackTrace();
        writePrint("--------------------------------------onError :" + ex.toString());
    }

    @Override
    public void onPing() {
        writePrint("--------------------------------------onPing ");
        // A ping from the server counts as received traffic, just as a pong does.
        mLastRecvMsgTime = pongTime = System.currentTimeMillis();
    }

    @Override
    public void onPong() {
        writePrint("--------------------------------------onPong");
        mLastRecvMsgTime = pongTime = System.currentTimeMillis();
    }

    /**
     * Of these values, this class sets only INITIAL (as the starting value), CONNECTING,
     * CONNECTED, NOTCONNECTED_USERDISCONNECT and NOTCONNECTED_UNREACHABLE.
     */
    public enum ConnectionStatus {
        INITIAL,
        CONNECTING,
        CONNECTED,
        NOTCONNECTED_WAITINGFORINTERNET, // system is waiting for internet connection
        NOTCONNECTED_USERDISCONNECT, // user has manually disconnected
        NOTCONNECTED_NETERROR, // net down or server error
        NOTCONNECTED_UNKNOWNREASON,
        NOTCONNECTED_UNREACHABLE, // dst not reachable
        NOTCONNECTED_HEARTBEAT_FAIL // heart beat mechanism fail
    }

    public interface MessageHandler {
        /**
         * Only this one-argument form is called by the service.
         */
        void handleMessage(String message);

        void handleMessage(String message, int channelId);
    }

    public interface StatusHandler {
        void handleStatus(ConnectionStatus status);
    }

    public interface keepLiveHandler {
        void handleLive();
    }

    public void writePrint(String content) {
        // Every diagnostic line of the service goes through this single Timber call.
        Timber.i("writePrint >>> content = %s", content);
    }
}
