/*
 * Drives WsService and DanmuWsService against a local StubServer. Each test connects to a danmu
 * URL and round-trips a short and a long message. It then has the server drop the client and
 * checks that the service's reconnect path brings the link back: an alarm for WsService, a
 * connectivity broadcast for DanmuWsService. Statuses from the services' status callback collect
 * in mStatuses and received messages in mInbox, and awaitStatus and await poll these with
 * 10-second limits. fireAlarm ties Robolectric's alarm shadow to WsService's session-check pool,
 * so the test continues only after the queued check has run.
 */
package com.calnovan.api.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calnovan.modules.aliyunplayer.commentlist.core.websocket.DanmuWsService;
import com.calnovan.stubserver.StubServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

/** WsService and DanmuWsService against the stand-in server's danmu websocket. */
@RunWith(RobolectricTestRunner.class)
public class WsServicesTest {

    /**
     * Mixed-script text, so the round trip also checks that non-ASCII characters come back
     * unchanged.
     */
    private static final String SHORT = "你好 danmu";
    // 3000 characters, not ASCII: goes out and comes back as a compressed binary frame
    private static final String LONG = new String(new char[1500]).replace("\0", "弹幕");

    /**
     * Filled only by the single-argument handleMessage; roundTrip takes one entry per send, so any
     * extra message would be matched against the wrong text.
     */
    private final BlockingQueue<String> mInbox = new LinkedBlockingQueue<>();
    /**
     * awaitStatus consumes entries up to and including the one it waits for and discards any
     * unmatched ones before it, so a status must be awaited in the order it is reported.
     */
    private final BlockingQueue<Object> mStatuses = new LinkedBlockingQueue<>();
    private StubServer mServer;
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        int wsPort;
        // Binding port 0 makes the OS pick a free port; the socket is closed again so the server
        // can bind it, and another process could take the port in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            wsPort = socket.getLocalPort();
        }
        mServer = StubServer.start(0, wsPort);
        // The query's channelId and uid are what roundTrip expects back as "ch-ws" and "u1" in
        // every echoed message.
        mUrl = "ws://localhost:" + wsPort + "/danmu?channelId=ch-ws&uid=u1&token=t1&name=n1";
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its ports before the next setUp starts a new
        // one.
        mServer.stop();
    }

    @Test
    public void wsServiceRoundTripsAndItsAlarmReconnectsUnlessUserDisconnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WsService ws = WsService.getInstance(app);
        // Only the single-argument handler feeds the inbox; the channel variant is left empty
        // because these tests never check channel ids.
        ws.setCallback(new WsService.MessageHandler() {
            @Override
            public void handleMessage(String message) {
                mInbox.add(message);
            }

            @Override
            public void handleMessage(String message, int channelId) {
            }
        }, mStatuses::add);
        ws.connect(mUrl);
        awaitStatus(WsService.ConnectionStatus.CONNECTED);
        roundTrip(ws::sendString);

        // A server-side close of the connected clients; the test expects WsService to report it as
        // NOTCONNECTED_USERDISCONNECT.
        mServer.closeClients();
        awaitStatus(WsService.ConnectionStatus.NOTCONNECTED_USERDISCONNECT);
        // Firing the alarm runs the session check, which is expected to reconnect the dropped
        // link.
        fireAlarm(app, ws);
        awaitStatus(WsService.ConnectionStatus.CONNECTED);
        // onOpen reports CONNECTED before it sets the flag the session check reads
        await(() -> ws.mIsWsConnected);
        assertTrue(ws.isConnected());
        // the late close of a client that connect() replaced leaves the open one alone
        ws.onClose(CloseFrame.ABNORMAL_CLOSE, "", true);
        assertTrue(ws.isConnected());

        // After a user disconnect the alarm must neither reconnect nor report anything. The queue
        // is cleared first, so only statuses caused by this alarm can show up in the check below.
        ws.disconnect(true);
        mStatuses.clear();
        fireAlarm(app, ws);
        assertFalse(ws.isConnected());
        assertTrue(mStatuses.isEmpty());

        // a link that went silent, not even answering the alarm's ping, is ended and made again
        int silentPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            silentPort = socket.getLocalPort();
        }
        // Every override is empty, including onWebsocketPing, which stops the library's automatic
        // pong. The client therefore gets the open handshake and nothing after it, not even
        // replies to pings.
        WebSocketServer silent = new WebSocketServer(new InetSocketAddress("localhost", silentPort)) {
            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        silent.start();
        try {
            ws.connect("ws://localhost:" + silentPort);
            awaitStatus(WsService.ConnectionStatus.CONNECTED);
            await(() -> ws.mIsWsConnected);
            // the last thing received, the open, is older than the heartbeat timeout
            Field received = WsService.class.getDeclaredField("mLastRecvMsgTime");
            received.setAccessible(true);
            received.setLong(ws, System.currentTimeMillis() - WsService.MAX_RESP_TIMEOUT - 1000);
            fireAlarm(app, ws);
            // The stale link is reported as a heartbeat failure first; the reconnect then reaches
            // the same silent server, which still accepts the handshake, so CONNECTED follows.
            awaitStatus(WsService.ConnectionStatus.NOTCONNECTED_HEARTBEAT_FAIL);
            awaitStatus(WsService.ConnectionStatus.CONNECTED);
            // The user disconnect before stopping the server keeps a later alarm from reconnecting
            // to a port that is about to close.
            ws.disconnect(true);
        } finally {
            silent.stop();
        }
    }

    @Test
    public void danmuWsServiceRoundTripsAndReconnectsOnConnectivityBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DanmuWsService danmu = DanmuWsService.getInstance();
        // The receiver is registered before any broadcast, so the connectivity action later in the
        // test reaches this instance.
        danmu.registerReceiver(app);
        danmu.setCallback(new DanmuWsService.MessageHandler() {
            @Override
            public void handleMessage(String message) {
                mInbox.add(message);
            }

            @Override
            public void handleMessage(String message, int channelId) {
            }
        }, mStatuses::add);
        danmu.connect(mUrl);
        awaitStatus(DanmuWsService.ConnectionStatus.CONNECTED);
        roundTrip(danmu::sendString);

        mServer.closeClients();
        awaitStatus(DanmuWsService.ConnectionStatus.NOTCONNECTED_USERDISCONNECT);
        // end() after the drop clears the receive time last
        await(() -> danmu.getLastRecvMsgTime() == 0);
        assertFalse(danmu.isConnected());
        // The broadcast is delivered on the main looper, and idle() runs it so the receiver's
        // reconnect starts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitStatus(DanmuWsService.ConnectionStatus.CONNECTED);
        danmu.disconnect();

        // an instance of its own reconnects its own socket, not the shared one
        DanmuWsService own = DanmuWsService.createInstance();
        own.registerReceiver(app);
        own.connect(mUrl);
        // This instance has no status callback, so its connection state is polled directly.
        await(own::isConnected);
        mServer.closeClients();
        await(() -> !own.isConnected());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        await(own::isConnected);
        own.disconnect();
    }

    /** Sends a short and a long danmu; each comes back from the server as the stored message. */
    private void roundTrip(Consumer<String> send) throws Exception {
        for (String text : new String[]{SHORT, LONG}) {
            // Each send is a JSON danmu with text, videoTime and type; the echo is expected to
            // carry the same text plus the uid and channelId taken from the URL.
            send.accept(new JSONObject().put("text", text).put("videoTime", 1200).put("type", "db").toString());
            // Waits up to 10 s for the echo; poll returns null on timeout, and the assert below
            // turns that into a failure naming the text length.
            String message = mInbox.poll(10, TimeUnit.SECONDS);
            assertNotNull("no echo for a text of " + text.length(), message);
            JSONObject back = new JSONObject(message);
            // assertTrue with equals, rather than assertEquals, keeps the failure message to the
            // length instead of printing the 3000-character text.
            assertTrue("a text of " + text.length() + " came back changed", text.equals(back.getString("text")));
            assertEquals("u1", back.getString("uid"));
            assertEquals("ch-ws", back.getString("channelId"));
        }
    }

    private void awaitStatus(Object expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // poll returns null after 100 ms with nothing queued; expected.equals(null) is false,
            // so the loop keeps waiting until the 10 s deadline.
            if (expected.equals(mStatuses.poll(100, TimeUnit.MILLISECONDS))) {
                return;
            }
        }
        fail("no status " + expected);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that turns true right at the
        // deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Fires the service's next alarm and waits for the session check it queues. */
    private void fireAlarm(Application app, WsService ws) throws Exception {
        // Robolectric's shadow records the alarms the service schedules instead of handing them to
        // the system.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // an open session, or after a drop, once end() has cleared the receive time and re-armed
        await(() -> (ws.isConnected() || ws.getLastRecvMsgTime() == 0) && alarms.peekNextScheduledAlarm() != null);
        // Fires the alarm the shadow reports as next; its PendingIntent is delivered on the main
        // looper, which idle() then runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // An empty task on the same pool, waited on for up to 30 s, is how the helper waits for
        // the check the alarm queued there.
        ws.mEnsureWsSessionThreadPool.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }
}
