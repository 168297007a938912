/*
 * Caps how many channels may be open at once. One instance counts across every pipeline it is
 * added to, which is why it is marked sharable and keeps its count in one atomic field. A channel
 * over the cap is sent a disconnect message and tagged with a channel attribute. When that channel
 * closes, the tag stops it from lowering the count or reaching later handlers, since it was never
 * counted.
 */
package com.obrator.core.handler.socket.support;

import com.obrator.core.constants.NetConstants;
import com.obrator.core.message.socket.DisconnectOutbound;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class SocketConnectionLimitHandler extends ChannelInboundHandlerAdapter {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private AtomicInteger connectionCount = new AtomicInteger(0);
    private final int maxConnection;

    public SocketConnectionLimitHandler(int maxConnection) {
        if (maxConnection == 0) {
            throw new IllegalArgumentException("maxConnection must greater than 0");
        }

        this.maxConnection = maxConnection;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Over the limit, the channel is disconnected and channelActive is not passed on, so later
        // handlers never see this connection. Counting first and taking it back keeps two channels
        // opened at once on different threads from both passing.
        if (connectionCount.incrementAndGet() > maxConnection) {
            connectionCount.decrementAndGet();
            logger.error("Disconnecting client since the number of connection reached limit {}",
                    maxConnection);
            SocketUtils.disconnect(ctx, DisconnectOutbound.EXCEED_CONNECTION());

            // Set after the disconnect has been requested. channelInactive reads it to tell a
            // refused channel from a counted one.
            ctx.channel().attr(NetConstants.EXCEED_CONNECTION_KEY).set(true);
        } else {
            ctx.fireChannelActive();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // A null attribute means the channel was let in. With a limit of 2, the third channel is
        // refused and its count is taken back to 2, and its close leaves the count at 2.
        if (ctx.channel().attr(NetConstants.EXCEED_CONNECTION_KEY).get() == null
                || !ctx.channel().attr(NetConstants.EXCEED_CONNECTION_KEY).get()) {
            connectionCount.decrementAndGet();
            ctx.fireChannelInactive();
        }
    }
}
