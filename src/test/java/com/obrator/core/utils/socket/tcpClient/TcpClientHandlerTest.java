/*
 * Runs a real Server and a TcpClientHandler over loopback, first through connect, one round trip
 * and disconnect, then against a port where nothing listens. The listener turns each callback into
 * a string in a blocking queue, which carries the events to the test thread in the order they
 * arrive. Its getOpCode returns 0, the opcode the ping is sent on.
 */
package com.obrator.core.utils.socket.tcpClient;

import com.obrator.core.Server;
import com.obrator.core.handler.socket.support.context.Peer;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;

import java.net.ConnectException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TcpClientHandlerTest {

    @Test
    void clientHearsConnectPingReplyAndDisconnect() throws Exception {
        Server server = new Server();
        server.start();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TcpClientHandler client = new TcpClientHandler();
        client.registerListener(new ITcpClientListener() {
            @Override
            public void onConnected(Peer peer) {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onReceive(Peer peer, int opCode, ByteBuf byteBuf) {
                // Reads the first payload byte, so the expected text carries both the opcode and
                // the echoed id.
                events.add("op " + opCode + " id " + byteBuf.readUnsignedByte());
            }

            @Override
            public int getOpCode() {
                return 0;
            }
        });
        try {
            client.connectSync("127.0.0.1", server.getServerConfig().getTcp().getPort());
            // poll returns null after five seconds, so a missing event fails the assertion instead
            // of hanging the test.
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            assertTrue(client.isConnected());

            ByteBuf ping = SocketUtils.createByteBuf(0);
            ping.writeByte(77);
            client.getPeer().send(ping);
            // The server answers on opcode 0 with the same id byte, 77, that was sent.
            assertEquals("op 0 id 77", events.poll(5, TimeUnit.SECONDS));

            client.disconnect();
            assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
            assertFalse(client.isConnected());
        } finally {
            // Runs even when an assertion fails, so client and server are released; after a
            // passing run this is a second disconnect.
            client.disconnect();
            server.stop();
        }
    }

    @Test
    void connectSyncThrowsWhenNothingListens() throws Exception {
        TcpClientConfig config = new TcpClientConfig();
        config.setThreadNumber(1);
        TcpClientHandler client = new TcpClientHandler(config);
        try {
            // Expects nothing to listen on port 8899 of the local machine, so the refused
            // connection surfaces from connectSync as a ConnectException.
            assertThrows(ConnectException.class, () -> client.connectSync("127.0.0.1", 8899));
        } finally {
            client.disconnect();
        }
    }
}
