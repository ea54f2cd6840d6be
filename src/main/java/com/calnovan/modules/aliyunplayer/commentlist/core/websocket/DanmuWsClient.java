/*
 * Wraps the java-websocket client so that each socket event is logged with Timber and then
 * forwarded to a single DanmuWsCallback. Ping and pong frames are handled by the base class first
 * and then reported through onPing and onPong. Calling close drops the callback before closing, so
 * events that arrive during or after a local close reach no one.
 */
package com.calnovan.modules.aliyunplayer.commentlist.core.websocket;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import timber.log.Timber;

public class DanmuWsClient extends WebSocketClient {

    public final static String DEBUG_TAG = "WsClient";

    public static final String PINGSTR = "ping";
    /**
     * Set by the constructor and cleared by close; every forward checks it for null first.
     */
    protected DanmuWsCallback cbClient = null;

    public DanmuWsClient(URI serverUri, DanmuWsCallback cb) {
        super(serverUri);
        cbClient = cb;
    }


    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Timber.i("onOpen:");
        if (cbClient != null) {
            cbClient.onOpen(handshakedata);
        }
    }

    @Override
    public void onMessage(String message) {
        Timber.i("onMessage: %s", message);
        if (cbClient != null) {
            cbClient.onMessage(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        Timber.i("onMessage ByteBuffer:");
        if (cbClient != null) {
            cbClient.onMessage(bytes);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Timber.i("onClose: code = " + code + " reason = " + reason + " remote = " + remote);
        if (cbClient != null) {
            cbClient.onClose(code, reason, remote);
        }
    }

    @Override
    public void onError(Exception ex) {
        Timber.i("onError: %s", ex.getMessage());
        if (cbClient != null) {
            cbClient.onError(ex);
        }
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        Timber.i("onWebsocketPing:");
        // The base implementation runs first so the library still answers the ping with a pong, as
        // it does by default.
        super.onWebsocketPing(conn, f);
        onPing();
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        Timber.i("onWebsocketPong:");
        super.onWebsocketPong(conn, f);
        onPong();
    }

    @Override
    public void close() {
        Timber.i("close:");
        // Cleared before super.close, so the onClose that follows a local close is not forwarded;
        // DanmuWsService.end relies on this when it replaces a client.
        cbClient = null;
        super.close();
    }

    public void onPing() {
        if (cbClient != null) {
            cbClient.onPing();
        }
    }

    public void onPong() {
        if (cbClient != null) {
            cbClient.onPong();
        }
    }


}
