package com.obrator.core.dispatcher.socket.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.util.List;

/**
 * Wraps each outbound ByteBuf in a binary WebSocket frame.
 */
@ChannelHandler.Sharable
public class ByteBufToWebSocketFrameEncoder extends MessageToMessageEncoder<ByteBuf> {

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // the encoder releases msg after this call, the frame keeps its own reference
        out.add(new BinaryWebSocketFrame(msg.retain()));
    }
}
