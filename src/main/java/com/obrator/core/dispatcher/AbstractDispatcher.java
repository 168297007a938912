/*
 * Base Netty inbound handler that hands each read message, typed as T, to the subclass's dispatch
 * and releases the message afterwards. Exceptions thrown by dispatch are logged and dropped, so
 * the channel stays open. Exceptions raised elsewhere in the pipeline are logged and close the
 * channel. Writes queued during a read batch are flushed once the batch completes.
 */
package com.obrator.core.dispatcher;

import com.obrator.core.config.ServerConfig;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDispatcher<T> extends ChannelInboundHandlerAdapter {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractDispatcher.class);
    private final ServerConfig serverConfig;

    public AbstractDispatcher(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("Exception caught at channel={}", ctx.channel());
        logger.error(cause.getMessage(), cause);
        ctx.close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            dispatch(ctx, (T)msg);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            // Runs in finally, so the reference-counted message is released even when dispatch
            // throws. A subclass must not use msg after dispatch returns.
            SocketUtils.release(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushes writes queued during the read batch.
        ctx.flush();
    }

    protected abstract void dispatch(ChannelHandlerContext ctx, T msg);
}
