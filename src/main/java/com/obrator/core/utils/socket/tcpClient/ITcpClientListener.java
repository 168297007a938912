/*
 * Callback contract for a TCP client: connect and disconnect events, and payloads routed to the
 * listener whose opcode matches.
 */
package com.obrator.core.utils.socket.tcpClient;

import com.obrator.core.handler.socket.support.context.Peer;

import io.netty.buffer.ByteBuf;

public interface ITcpClientListener {

    /**
     * on connected
     */
    void onConnected(Peer peer);

    /**
     * on disconnected
     */
    void onDisconnected();

    void onReceive(Peer peer, int opCode, ByteBuf byteBuf) throws Exception;

    int getOpCode();

}
