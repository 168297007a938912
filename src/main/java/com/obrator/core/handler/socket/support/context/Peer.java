/*
 * Wraps one client's connection for sending: a TCP channel whose addresses are captured when it is
 * set, and optionally a UDP channel with this client's UDP address. Each send path takes ownership
 * of the buffer it is given. When the channel is active the buffer is written with a void promise.
 * Otherwise, or when the write throws, it is released. disconnect sends a reason message and
 * closes the channel once that is flushed, while close closes only the TCP side.
 */
package com.obrator.core.handler.socket.support.context;

import com.obrator.core.message.socket.DisconnectOutbound;
import com.obrator.core.utils.socket.SocketUtils;
import com.obrator.utils.TimeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.DatagramPacket;

import java.io.Closeable;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Peer implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(Peer.class);

    private final String id;
    /**
     * Milliseconds from TimeUtils at construction. lastReadTime stays 0 until setLastReadTime is
     * first called.
     */
    private final long creationTime;
    private long lastReadTime;

    private Channel tcpChannel;
    private InetSocketAddress tcpLocalAddress;
    private InetSocketAddress tcpRemoteAddress;

    private Channel udpChannel;
    private InetSocketAddress udpAddress;

    public Peer(String id) {
        this.id = id;
        this.creationTime = TimeUtils.getCurrentTimeInMilisecond();
    }

    public String getId() {
        return id;
    }

    public Channel getTcpChannel() {
        return tcpChannel;
    }

    public void setTcpChannel(Channel tcpChannel) {
        this.tcpChannel = tcpChannel;

        // The addresses are copied when the channel is set, so getLocalAddress and
        // getRemoteAddress still answer after close nulls the channel.
        this.tcpLocalAddress = (InetSocketAddress) this.tcpChannel.localAddress();
        this.tcpRemoteAddress = (InetSocketAddress) this.tcpChannel.remoteAddress();
    }

    public Channel getUdpChannel() {
        return udpChannel;
    }

    public void setUdpChannel(Channel udpChannel) {
        this.udpChannel = udpChannel;
    }

    public InetSocketAddress getLocalAddress() {
        return tcpLocalAddress;
    }

    public InetSocketAddress getRemoteAddress() {
        return tcpRemoteAddress;
    }

    public InetSocketAddress getUdpAddress() {
        return udpAddress;
    }

    public void setUdpAddress(InetSocketAddress udpAddress) {
        this.udpAddress = udpAddress;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime() {
        this.lastReadTime = TimeUtils.getCurrentTimeInMilisecond();
    }

    /**
     * Sends only a little-endian 16-bit reason after the op code header. With no TCP channel,
     * nothing is built or sent.
     */
    public void send(int opCode, int reasonCode) {
        if (tcpChannel != null) {
            ByteBuf byteBuf = SocketUtils.createByteBuf(opCode);
            byteBuf.writeShortLE(reasonCode);

            writeIfPossible(tcpChannel, byteBuf);
        }
    }

    public void send(ByteBuf in) {
        if (tcpChannel != null) {
            writeIfPossible(tcpChannel, in);
        } else {
            // The buffer is released without a TCP channel because the caller has handed over
            // ownership.
            SocketUtils.release(in);
        }
    }

    private void writeIfPossible(Channel channel, ByteBuf in) {
        try {
            if (channel.isActive()) {
                // With the void promise the caller gets no future for the result of the write.
                channel.writeAndFlush(in, channel.voidPromise());
            } else {
                SocketUtils.release(in);
                logger.warn("{} is already disconnected, address={}", channel, channel.remoteAddress());
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            SocketUtils.release(in);
        }
    }

    public void sendToUdp(DatagramPacket packet) {
        if (udpChannel != null) {
            writeIfPossible(udpChannel, packet);
        } else {
            SocketUtils.release(packet);
        }
    }

    public void sendToUdp(ByteBuf in) {
        if (udpChannel != null) {
            // The packet wraps the buffer, so writing or releasing the packet covers the buffer.
            // It is addressed to udpAddress, which HandlerContext.initUdpChannel sets together
            // with the channel.
            DatagramPacket packet = new DatagramPacket(in, udpAddress);
            writeIfPossible(udpChannel, packet);
        } else {
            SocketUtils.release(in);
        }
    }

    /**
     * Does the same as the ByteBuf overload, but for the DatagramPacket that both sendToUdp
     * methods write.
     */
    private void writeIfPossible(Channel channel, DatagramPacket in) {
        try {
            if (channel.isActive()) {
                channel.writeAndFlush(in, channel.voidPromise());
            } else {
                SocketUtils.release(in);
                logger.warn("{} is already disconnected, address={}", channel, channel.remoteAddress());
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            SocketUtils.release(in);
        }
    }

    //Disconnect logic
    public void disconnect(int reasonCode) {
        if (tcpChannel == null) {
            return;
        }

        try {
            if (tcpChannel.isActive()) {
                // Written with a real future, so ChannelFutureListener.CLOSE closes the channel
                // only after the reason message has been flushed.
                ByteBuf out = DisconnectOutbound.serialize(reasonCode);
                tcpChannel.writeAndFlush(out)
                        .addListener(ChannelFutureListener.CLOSE);
            } else {
                // An inactive channel gets no message, and it is neither closed nor nulled here.
                logger.warn("{} is already disconnected, address={}", tcpChannel, tcpChannel.remoteAddress());
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Closes the TCP channel only when building or writing the message throws.
            close();
        }
    }

    @Override
    public void close() {
        // The TCP channel is nulled after closing. A second close does nothing, and later sends
        // either release their buffer or send nothing.
        if (tcpChannel != null) {
            tcpChannel.close();
            tcpChannel = null;
        }

        // The UDP channel is the server's, shared by every peer, so it is dropped but not closed.
        udpChannel = null;
    }
}
