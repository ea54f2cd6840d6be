/*
 * Receives every event that a DanmuWsClient forwards (open, text and binary messages, close,
 * error, ping and pong); DanmuWsService implements it.
 */
package com.calnovan.modules.aliyunplayer.commentlist.core.websocket;

import java.nio.ByteBuffer;

import org.java_websocket.handshake.ServerHandshake;

public interface DanmuWsCallback {

    void onOpen(ServerHandshake handshakedata);

    void onMessage(ByteBuffer bytes);

    void onMessage(String message);

    void onClose(int code, String reason, boolean remote);

    void onError(Exception ex);

    void onPing();

    void onPong();

}
