/*
 * Shared network settings: tag names for the auth provider and token, buffer and
 * pending-connection sizes, socket defaults, and Netty channel attribute keys that store a
 * per-channel handler context and an exceeded-connection flag.
 */
package com.obrator.core.constants;

import com.obrator.core.handler.socket.support.context.HandlerContext;

import io.netty.util.AttributeKey;

public class NetConstants {
    //Common
    public static final String AUTH_PROVIDER_TAG = "auth_provider";
    public static final String AUTH_TOKEN_TAG = "auth_token";

    /**
     * 131072 is 128 * 1024.
     */
    public static final int BUFFER_SIZE = 131072;
    public static final int MAX_PENDING_CONNECTION = 1024;

    //Socket
    public static final int DEFAULT_HEADER_SIZE = 2;
    public static final int DEFAULT_MAX_CONNECTION = 100000;
    /**
     * 30 * 60 gives 1800 seconds, i.e. 30 minutes.
     */
    public static final int DEFAULT_IDLE_TIME_SECOND = 30 * 60;
    public static final AttributeKey<HandlerContext> HANDLER_CONTEXT_KEY = AttributeKey.valueOf("basic-context");
    public static final AttributeKey<Boolean> EXCEED_CONNECTION_KEY = AttributeKey.valueOf("exceed-connection");

    //Web socket
    public static final String WEB_SOCKET_PATH = "ws";
}
