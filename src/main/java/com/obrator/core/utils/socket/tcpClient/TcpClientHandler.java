/*
 * Netty inbound handler that turns channel lifecycle events into listener callbacks and routes
 * each inbound frame by its leading opcode. Listeners are registered into an opcode-keyed map. On
 * activation a Peer wrapping the channel is created and announced to every listener. Each frame's
 * first two bytes pick the listener list, and each listener gets an independent copy of the
 * buffer. Connect and disconnect requests are forwarded to a TcpClientConnector built around this
 * handler.
 */
package com.obrator.core.utils.socket.tcpClient;

import com.obrator.core.handler.socket.support.context.Peer;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable lets Netty add this instance to more than one pipeline; the peer and isConnected fields
 * are then one value for all those channels.
 */
@ChannelHandler.Sharable
public class TcpClientHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private TcpClientConnector connector;
    private boolean isConnected;
    private Peer peer;

    /**
     * Keyed by the value getOpCode returned at registration; each list keeps registration order
     * and holds a listener at most once.
     */
    private Map<Integer, List<ITcpClientListener>> listeners;

    public TcpClientHandler() {
        this(null);
    }

    public TcpClientHandler(TcpClientConfig config) {
        // The connector receives this handler and the possibly null config; connectSync,
        // connectAsync and disconnect delegate to it.
        connector = new TcpClientConnector(this, config);
        isConnected = false;
        listeners = new HashMap<>();
    }

    public Peer getPeer() {
        return peer;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void registerListener(ITcpClientListener listener) {
        // The opcode is read once here, so a listener whose getOpCode later changes stays filed
        // under the old key.
        int opCode = listener.getOpCode();
        List<ITcpClientListener> listenersByOpCode = listeners.get(opCode);
        if (listenersByOpCode == null) {
            listenersByOpCode = new ArrayList<>();
            listeners.put(opCode, listenersByOpCode);
        }

        // The duplicate check uses the list's contains, so equals decides whether a listener is
        // already present.
        if (!listenersByOpCode.contains(listener)) {
            logger.info("Mapped code {} to {}", opCode, listener);
            listenersByOpCode.add(listener);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        logger.info("Connected to server at {}:{}", connector.getHost(), connector.getPort());

        isConnected = true;

        Channel channel = ctx.channel();
        // A new Peer replaces the previous one on every activation, identified by the channel's
        // long text id.
        peer = new Peer(channel.id().asLongText());
        peer.setTcpChannel(channel);

        // Every listener is notified regardless of its opcode.
        for (List<ITcpClientListener> entries : listeners.values()) {
            for (ITcpClientListener listener : entries) {
                listener.onConnected(peer);
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        logger.info("Disconnected to server at {}:{}", connector.getHost(), connector.getPort());

        // The peer field is not cleared, so getPeer still returns the last peer after disconnect.
        isConnected = false;

        for (List<ITcpClientListener> entries : listeners.values()) {
            for (ITcpClientListener listener : entries) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Reads the opcode, then gives each matching listener its own copy.
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // Needs at least two readable bytes; the opcode is little-endian unsigned, 0 to 65535. For
        // example, bytes 0x01 0x02 give 0x0201 = 513.
        int opCode = in.readUnsignedShortLE();

        List<ITcpClientListener> listenersByOpCode = listeners.get(opCode);
        if (listenersByOpCode != null) {
            for (ITcpClientListener listener : listenersByOpCode) {
                // each listener gets its own copy positioned after the op code
                ByteBuf copiedByteBuf = in.copy(0, in.writerIndex());
                copiedByteBuf.readerIndex(in.readerIndex());

                try {
                    listener.onReceive(peer, opCode, copiedByteBuf);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    // Only the copy is released here; SimpleChannelInboundHandler releases the
                    // original after channelRead0 returns.
                    SocketUtils.release(copiedByteBuf);
                }
            }
        } else {
            // Frames with an unregistered opcode are logged and dropped.
            logger.error("Listener with opCode {} not found", opCode);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Flushes, once per read batch, any writes listeners queued during that batch.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only logs the error; the channel is left open here.
        logger.error(cause.getMessage(), cause);
    }

    public void connectSync(String host, int port) {
        connector.connectSync(host, port);
    }

    public void connectAsync(String host, int port) {
        connector.connectAsync(host, port);
    }

    public void disconnect() {
        connector.disconnect();
    }
}
