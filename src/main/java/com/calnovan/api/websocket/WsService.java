package com.calnovan.api.websocket;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calnovan.modules.aliyunplayer.commentlist.core.websocket.DanmuWsCallback;
import com.calnovan.modules.aliyunplayer.commentlist.core.websocket.DanmuWsClient;
import com.calnovan.utils.NetworkUtil;
import com.calnovan.utils.ZipStrUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.handshake.ServerHandshake;

import timber.log.Timber;

public class WsService implements DanmuWsCallback {

    private long pongTime = -1;


    public static final int DEBUG_MSG_MAX_LEN = 200;
    public static final String DEBUG_TAG = "WsService";

    public static final String WS_URL_FORMAT = "ws://%s:%d";

    public static final int SIZE_TO_COMPRESS = 2 * 1024; //超过2K的字符串数据, 就要压缩;

    public static final int MAX_RESP_TIMEOUT = 1000 * 60 * 5;  // 心跳超时阈值: 5分钟

    private String mHost = "";
    private int mPort = -1;
    private String mUid = "";
    private DanmuWsClient mWsClient = null;

    public static final String ACTION_START = WsService.class.getSimpleName() + ".START";  //内部广播 Action
    public static final String ACTION_STOP = WsService.class.getSimpleName() + ".STOP";    //内部广播 Action

    /**
     * 消息回调处理器
     */
    public interface MessageHandler {
        void handleMessage(String message);

        void handleMessage(String message, int channelId);
    }

    public interface keepLiveHandler {
        void handleLive();
    }

    public interface StatusHandler {
        void handleStatus(ConnectionStatus status);
    }

    private long mLastRecvMsgTime = 0;
    private long mLastSendPing = 0;

    public long getLastRecvMsgTime() {
        return mLastRecvMsgTime;
    }

    public long getLastPingTime() {
        return mLastSendPing;

    }

    private static WsService sInstance = null;


    private Context mContext;

    protected AlarmManager mAlarmManager;
    protected PendingIntent mAlarmPendingIntent;

    //唯一实例
    public static synchronized WsService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WsService(context);
        }
        return sInstance;
    }

    private WsService(Context context) {
        super();

        mContext = context;

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // The alarm receiver is registered once here and never unregistered in this class.
        mContext.registerReceiver(mAlarmTimerReceiver, new IntentFilter(ACTION_ALARMTIMER));

        mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_ALARMTIMER), 0);
    }


    public enum ConnectionStatus {
        INITIAL, // 初始状态, 什么都没干过
        CONNECTING, // 正在连接, 只是连接中
        CONNECTED, // 已经连接成功
        NOTCONNECTED_WAITINGFORINTERNET,    // 断开, 且等待因特网连接
        NOTCONNECTED_USERDISCONNECT,        // 断开, 用户断开
        NOTCONNECTED_NETERROR,              // 断开, 网络错误, 例如: 服务上下线, 本地断网等
        NOTCONNECTED_UNKNOWNREASON,         // 断开, 未知原因, 重连失败
        NOTCONNECTED_UNREACHABLE,             // 断开, 未能连接
        NOTCONNECTED_HEARTBEAT_FAIL           // 断开, 心跳无响应, 已超过5分钟阈值
    }

    private ConnectionStatus connectionStatus = ConnectionStatus.INITIAL;

    private void end(){
        //清除数据
        writePrint("end WsService");
        if(mWsClient != null){
            mWsClient.close();
            mWsClient = null;
            writePrint("end WsService mWsClient = null.");
        }
        mLastRecvMsgTime = 0;
        mLastSendPing = 0;
        mIsWsConnected = false;

        restartAlarmTimer();
    }

    /**
     * 连接方法
     */
    public void connect(String url) {

        writePrint("--------------------------------------connect");

        mSavedConnectUrl = url;

        // Clears any earlier user disconnect, so the alarm's reconnect check may bring this URL
        // back later.
        mDonotConnect = false;

        writePrint("Connecting with URL: " + url);

        URI uri = URI.create(url);

        // Both branches reschedule the alarm. end() also closes the old client and resets
        // timestamps and the connected flag before the new client replaces it.
        if (mWsClient != null) {
            writePrint("connect: this.mWsClient != null, first end() it");
            end();
        } else {
            restartAlarmTimer();
        }


        mWsClient = new DanmuWsClient(uri, this);

        // The library's own ping/pong is turned off. Liveness comes from the alarm-driven sendPing
        // instead.
        mWsClient.setConnectionLostTimeout(0);//禁用自动发送的 Ping-pong

        writePrint(String.format("connect new mWsClient = %s", mWsClient));

        // CONNECTING is reported before the socket thread starts, so it never comes after that
        // thread's CONNECTED or UNREACHABLE.
        changeStatus(ConnectionStatus.CONNECTING);

        mWsClient.connect();

    }


    /**
     * 是否已经连接
     */
    public boolean isConnected() {
        if (mWsClient != null && mWsClient.isOpen())
            return true;
        else
            return false;
    }


    /**
     * 发送Ping
     */
    public void sendPing() {
        if (mWsClient != null && mWsClient.isOpen()) {

            writePrint("--------------------------------------sendPing");
            // Integer division drops the fraction, so 60.9 s counts as 60 and is refused. A ping
            // needs at least 61 whole seconds since the last one. After end() resets mLastSendPing
            // to 0, the first ping always passes.
            if ((System.currentTimeMillis() - mLastSendPing) / 1000 > 60) {

                mLastSendPing = System.currentTimeMillis();
                mWsClient.sendPing();

            } else {
                writePrint("cancel frequent sendPing when interval < 30, this time is: " + (System.currentTimeMillis() - mLastSendPing) / 1000);
            }
        }
    }

    /**
     * 断开连接, 参数决定之后是否禁止自动重连
     */
    public void disconnect(boolean isUserDisconnect) {
        writePrint("disconnect");

        // true blocks automatic reconnects until the next connect() call. false lets the alarm
        // reconnect.
        mDonotConnect = isUserDisconnect;

        end();
    }

    private synchronized void changeStatus(ConnectionStatus newStatus) {
        writePrint("changeStatus -> " + newStatus.toString());
        // Listeners hear only real transitions. Setting the same status twice reports nothing.
        if (connectionStatus != newStatus) {
            connectionStatus = newStatus;
            if (mStatusHandler != null) {
                mStatusHandler.handleStatus(newStatus);
            }
        }
    }


    //两个回调
    private MessageHandler mMessageHandler = null;
    private StatusHandler mStatusHandler = null;

    public void setCallback(MessageHandler messageHandler, StatusHandler statusHandler) {
        if (mMessageHandler != messageHandler) {
            mMessageHandler = messageHandler;
        }
        if (mStatusHandler != statusHandler) {
            mStatusHandler = statusHandler;
        }
    }


    /**
     * 发送消息入口
     *
     * @param message
     */
    public void sendString(String message) {

        int length = message.length();

        writePrint("sendString message length: " + length);

        // Counts chars, not bytes. Strings of 2048 chars or more go out as compressed binary
        // frames.
        if (length >= SIZE_TO_COMPRESS) {
            sendZcmp(message);
        } else {
            send(message);
        }
    }


    /**
     * 发送消息
     *
     * @param message
     */
    protected void send(String message) {

        writePrint("try send");
        writePrint(String.format("try send mWsClient = %s", mWsClient));

        if (mWsClient != null && mWsClient.isOpen()) {


            writePrint("send mWsClient is ok, invoked");


            writePrint("send: " + message);

            mWsClient.send(message);
        }

    }

    protected void sendZcmp(String message) {

        writePrint("try sendZcmp");

        if (mWsClient != null && mWsClient.isOpen()) {


            writePrint("sendZcmp mWsClient is ok, invoked");


            writePrint("send: " + message);

            writePrint("sendStringZcmp before zip length: " + message.length());
            byte[] data;
            try {
                data = ZipStrUtil.compressToBytes(message);
            } catch (IOException e) {
                e.printStackTrace();
                // If compression fails, the message is dropped and nothing is sent.
                return;
            }

            writePrint("sendStringZcmp after zip length: " + data.length);


            mWsClient.send(data);
        }

    }

    /**
     * 当 WebSocket 已经连接成功, 情况为 CONNECTED.
     *
     * @param handshakedata
     */
    public void onOpen(ServerHandshake handshakedata) {
        writePrint("onOpen ");

        changeStatus(ConnectionStatus.CONNECTED);

        // The reconnect runnable reads this flag. Every received message sets it again, and end()
        // clears it. The heartbeat timeout counts from the open until something is received.
        mIsWsConnected = true;
        mLastRecvMsgTime = System.currentTimeMillis();
    }

    public void onMessage(String message) {
        mLastRecvMsgTime = System.currentTimeMillis();
        writePrint("onMessage length = " + message.length());
        if (mMessageHandler != null) {
            mMessageHandler.handleMessage(message);
        }

        mIsWsConnected = true;

    }

    @Override
    public void onMessage(ByteBuffer bytes) {

        // Every binary frame is taken as compressed text, matching what sendZcmp sends. A frame
        // that fails to decompress is dropped without reaching the handler.
        String message = "";

        writePrint("onMessageBytes zip length = " + bytes.array().length);

        mLastRecvMsgTime = System.currentTimeMillis();

        try {
            message = ZipStrUtil.unCompressFromBytes(bytes.array());
            writePrint("onMessageBytes unzip length = " + message.length());

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (mMessageHandler != null) {
            mMessageHandler.handleMessage(message);
        }

        mIsWsConnected = true;
    }

    /**
     * 连接关闭: 无法连接时记录 UNREACHABLE, 否则记录 USERDISCONNECT, 然后清除数据.
     */
    public void onClose(int code, String reason, boolean remote) {
        writePrint("--------------------------------------onClose:code = " + code + " reason = " + reason + " remote =" + remote);

        // A client is never open while its own close is reported: this is the late close of a
        // client that connect() has already replaced, and the new one stays.
        if (isConnected()) {
            return;
        }

        // Only these error texts in the close reason count as unreachable. Every other close is
        // reported as NOTCONNECTED_USERDISCONNECT.
        if (reason.contains("ECONNREFUSED") || reason.contains("ETIMEOUT") || reason.contains("EHOSTUNREACH")) {
            changeStatus(ConnectionStatus.NOTCONNECTED_UNREACHABLE);
        } else {
            changeStatus(ConnectionStatus.NOTCONNECTED_USERDISCONNECT);
        }

        //清除数据
        end();
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
        writePrint("--------------------------------------onError :" + ex.toString());
    }

    @Override
    public void onPing() {
        writePrint("--------------------------------------onPing ");
        // Pings and pongs from the server count as received activity, as ordinary messages do.
        pongTime = System.currentTimeMillis();
        mLastRecvMsgTime = pongTime;
    }

    @Override
    public void onPong() {
        writePrint("--------------------------------------onPong");
        pongTime = System.currentTimeMillis();
        mLastRecvMsgTime = pongTime;
    }


    public void writePrint(String content) {
        Timber.d("writePrint >>> content = %s", content);
    }


    /// 定时器 ----------------------------------------------------------------------------------

    protected static final String ACTION_ALARMTIMER = "rtsdypx.intent.wsservice.alarmTimer";

    /**
     * Bounds in seconds for the first alarm after a connect or teardown.
     */
    protected static final int ALARM_FIRST_TIME_MIN = 15; // 定时器最小计时间隔
    protected static final int ALARM_FIRST_TIME_MAX = 30; // 定时器最大计时间隔
    /**
     * Milliseconds: 240 s between heartbeat alarms once the chain is running.
     */
    protected static final int ALARM_INTERVAL_TIME = 240 * 1000; // 定时器计时间隔

    protected void startAlarmTimer(int timeInterval) {

        writePrint(String.format("startAlarmTimer, call at [%d] seconds", timeInterval / 1000));

        long callTime = System.currentTimeMillis() + timeInterval;

        // On API 23+ this variant also fires while the device is idle in Doze. From API 19, set()
        // is inexact, so setExact is used to keep the timing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, callTime, mAlarmPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, callTime, mAlarmPendingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, callTime, mAlarmPendingIntent);
        }

    }


    protected void stopAlarmTimer() {

        writePrint("stopAlarmTimer");

        if (mAlarmManager != null && mAlarmPendingIntent != null) {
            mAlarmManager.cancel(mAlarmPendingIntent);
        }

    }

    protected void restartAlarmTimer() {

        writePrint("restartAlarmTimer");
        stopAlarmTimer();

        // Yields 15 to 29 seconds; max itself is never drawn. For example, nextInt(15) returning 7
        // gives (15 + 7) * 1000 = 22000 ms. Each connect or teardown therefore schedules the next
        // session check within about half a minute.
        int callTime = getRandom(ALARM_FIRST_TIME_MIN, ALARM_FIRST_TIME_MAX) * 1000; // 转化为毫秒
        startAlarmTimer(callTime);

    }

    protected int getRandom(int min, int max) {
        int result = -1;
        // Returns 0 when the bounds are reversed and min when they are equal. Otherwise the result
        // is in [min, max).
        if (min > max) {
            result = 0;
        } else if (min == max) {
            result = min;
        } else {
            result = min + new Random().nextInt(max - min);
        }
        return result;
    }

    //真正发送 心跳包 和 启动触发

    protected ExecutorService mEnsureWsSessionThreadPool = null;

    protected long mLastEnsureWsSessionStartTime = 0;

    protected boolean mIsWsConnected = false;

    protected void ensureWsSession() {
        writePrint("ensureWsSession: mIsWsConnected = " + mIsWsConnected);

        // Created lazily with one thread, so queued checks run in order and never overlap.
        if (mEnsureWsSessionThreadPool == null) {
            mEnsureWsSessionThreadPool = Executors.newSingleThreadExecutor();
        }
        // 当前是在线的, 那就直接 sendPing;
        if (mIsWsConnected) {
            writePrint("ensureWsSession: sendPing");
            sendPing();
        }
        // 看一下距离上次启动的时间
        long currentTime = System.currentTimeMillis();
        // At most one reconnect check is queued per 2 seconds. Alarm bursts inside that window
        // still send the ping above, but they add no task to the executor.
        if (currentTime - mLastEnsureWsSessionStartTime > 2000) {
            mLastEnsureWsSessionStartTime = currentTime;
            mEnsureWsSessionThreadPool.execute(mEnsureWsSessionRun);
        } else {
            writePrint("ensureWsSession mLastEnsureWsSessionStartTime < 2000 return.");
        }
    }

    protected BroadcastReceiver mAlarmTimerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            writePrint("On AlarmTimer >>> -----------------------------------");
            // Exact alarms fire once, so each firing arms the next one 240 s ahead before doing
            // its work. This keeps the 240 s heartbeat chain going.
            startAlarmTimer(ALARM_INTERVAL_TIME);
            ensureWsSession();
        }
    };


    // cache info
    protected boolean mDonotConnect = false;
    protected String mSavedConnectUrl = "";

    /**
     * Runs on the single executor thread, so only one check runs at a time. It waits first: 10 s
     * when connected, 2 s otherwise. A session that has received nothing for MAX_RESP_TIMEOUT is
     * ended. It reconnects only with network available, no live session, and no user disconnect
     * pending.
     */
    protected Runnable mEnsureWsSessionRun = new Runnable() {
        public void run() {

            writePrint("mEnsureWsSessionRun: enter >>>");

            try {
                if (mIsWsConnected) {
                    Thread.sleep(10000);
                    writePrint("mEnsureWsSessionRun: enter, wait 10s <<<");
                } else {
                    Thread.sleep(2000);
                    writePrint("mEnsureWsSessionRun: enter, wait 2s <<<");
                }
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            if(!NetworkUtil.isNetworkAvailable(mContext)){
                writePrint("mEnsureWsSessionRun: no Network, return");
                return;
            }

            writePrint(String.format("mEnsureWsSessionRun: mIsWsConnected = %s, mDonotConnect = %s", mIsWsConnected, mDonotConnect));

            // 心跳超时: 超过 MAX_RESP_TIMEOUT 没有收到任何数据 (连 pong 都没有), 断开后重连
            if (mIsWsConnected && System.currentTimeMillis() - mLastRecvMsgTime > MAX_RESP_TIMEOUT) {
                changeStatus(ConnectionStatus.NOTCONNECTED_HEARTBEAT_FAIL);
                end();
            }

            // mSavedConnectUrl is the last URL passed to connect(). Before any connect() it is
            // empty.
            if (!mIsWsConnected && !mDonotConnect) {
                connect(mSavedConnectUrl);
            }

        }
    };

}
