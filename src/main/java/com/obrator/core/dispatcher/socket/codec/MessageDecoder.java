/*
 * Unwraps inbound messages into plain ByteBufs for the next handler: a WebSocket frame yields its
 * content, a raw ByteBuf passes through, and anything else is rejected with
 * IllegalArgumentException.
 */
package com.obrator.core.dispatcher.socket.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.List;

public class MessageDecoder extends MessageToMessageDecoder<Object> {

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, Object in, List<Object> list) throws Exception {
        if (in instanceof WebSocketFrame) {
            WebSocketFrame frame = (WebSocketFrame) in;
            list.add(frame.content());
            // MessageToMessageDecoder releases the input after decode returns, so retaining keeps
            // the content alive for the downstream handler.
            frame.retain();
        } else if (in instanceof ByteBuf) {
            ByteBuf byteBuf = (ByteBuf) in;
            list.add(byteBuf);
            byteBuf.retain();
        } else {
            throw new IllegalArgumentException("Only ByteBuf and WebSocketFrame were accepted for now");
        }

    }
}
