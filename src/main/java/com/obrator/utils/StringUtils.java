package com.obrator.utils;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    public static boolean isNullOrEmpty(String data) {
        return data == null || data.isEmpty();
    }

    /**
     * Null stays null.
     */
    public static String trim(String data) {
        return data == null ? null : data.trim();
    }

    /**
     * Decodes the readable bytes as UTF-8 without moving the reader index.
     */
    public static String toString(ByteBuf byteBuf) {
        return byteBuf.toString(StandardCharsets.UTF_8);
    }
}
