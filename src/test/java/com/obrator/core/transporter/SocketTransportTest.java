/*
 * Exercises the socket transports of a running server end to end: a length-framed TCP test client,
 * raw UDP datagrams, a WebSocket client, and two extra transports started from their own config
 * files. The TCP tests drive the built-in opcodes. The UDP tests first get a peer id over TCP with
 * op 4 and bind a datagram socket to it with op 5. The server is started once for the class, so
 * peers and listener state carry across tests.
 */
package com.obrator.core.transporter;

import com.obrator.core.Server;
import com.obrator.core.config.ServerConfig;
import com.obrator.support.config.ConfigPropertiesReader;
import com.obrator.testutil.TcpTestClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketTransportTest {
    private static Server server;
    private static ServerConfig config;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        server.start();
        config = server.getServerConfig();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static TcpTestClient tcp() throws Exception {
        return new TcpTestClient(config.getTcp().getPort());
    }

    /** Asks for the peer id with the UDP handshake, op 4. */
    private static String peerId(TcpTestClient client) throws Exception {
        // The reply is op 4, then a 2-byte length and that many UTF-8 bytes of the id.
        client.send(4);
        ByteBuffer reply = client.receive();
        assertEquals(4, reply.getShort());
        byte[] id = new byte[reply.getShort()];
        reply.get(id);
        return new String(id, StandardCharsets.UTF_8);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times every 20 ms, about 5 seconds, then asserts, so a timeout fails the
        // test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Op 3 with the reason byte, then the server closes the connection. */
    private static void assertDisconnected(TcpTestClient client, int reason) throws Exception {
        ByteBuffer reply = client.receive();
        assertEquals(3, reply.getShort());
        assertEquals(reason, reply.get());
        assertTrue(client.isClosedByServer());
    }

    @Test
    void tcpBuiltInHandlersAnswer() throws Exception {
        try (TcpTestClient client = tcp()) {
            // A ping with a byte is echoed; 200 is read unsigned because as a signed byte it is
            // -56.
            client.send(0, (byte) 200);
            ByteBuffer ping = client.receive();
            assertEquals(0, ping.getShort());
            assertEquals(200, Byte.toUnsignedInt(ping.get()));

            long before = System.currentTimeMillis();
            client.send(1);
            ByteBuffer clock = client.receive();
            assertEquals(1, clock.getShort());
            // The clock reply has a short 0 before the 8-byte server time, which must fall between
            // the times taken before sending and after receiving.
            assertEquals(0, clock.getShort());
            long serverTime = clock.getLong();
            assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());

            assertTrue(peerId(client).length() > 0);

            client.send(7, (byte) 'h', (byte) 'i');
            ByteBuffer echo = client.receive();
            assertEquals(7, echo.getShort());
            assertEquals("hi", StandardCharsets.UTF_8.decode(echo).toString());

            // An unknown opcode is answered with that opcode followed by the short 3.
            client.send(99);
            ByteBuffer unknown = client.receive();
            assertEquals(99, unknown.getShort());
            assertEquals(3, unknown.getShort());
        }
    }

    @Test
    void pingWithoutIdGetsNoReply() throws Exception {
        try (TcpTestClient client = tcp()) {
            client.send(0);
            assertTrue(client.receivesNothing(500));
        }
    }

    private static byte[] datagram(int opCode, byte[] payload) {
        // Datagrams carry no length header: just a little-endian 2-byte opcode and the payload, so
        // op 5 starts 05 00.
        return ByteBuffer.allocate(2 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) opCode).put(payload).array();
    }

    private static ByteBuffer exchange(DatagramSocket udp, byte[] data) throws Exception {
        udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), config.getUdp().getPort()));
        // A 256-byte buffer is enough for these replies; a longer datagram would be cut off.
        DatagramPacket reply = new DatagramPacket(new byte[256], 256);
        udp.receive(reply);
        return ByteBuffer.wrap(reply.getData(), 0, reply.getLength()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] binding(String id) {
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        // The op 5 payload is a little-endian 2-byte id length followed by the id's UTF-8 bytes.
        return datagram(5, ByteBuffer.allocate(2 + idBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) idBytes.length).put(idBytes).array());
    }

    /** Op 5 with the id; returns the reply code. */
    private static int bind(DatagramSocket udp, String id) throws Exception {
        ByteBuffer reply = exchange(udp, binding(id));
        assertEquals(5, reply.getShort());
        // The reply code is 0 when bound and 1 for an unknown id.
        return reply.getShort();
    }

    @Test
    void udpBindsToTcpPeerThenRunsHandlers() throws Exception {
        try (TcpTestClient client = tcp(); DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(5000);
            assertEquals(0, bind(udp, peerId(client)));

            // a ping over UDP is answered over TCP
            byte[] ping = datagram(0, new byte[]{9});
            udp.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), config.getUdp().getPort()));
            ByteBuffer reply = client.receive();
            assertEquals(0, reply.getShort());
            assertEquals(9, reply.get());

            // Peer.sendToUdp answers at the bound address
            ByteBuffer viaUdp = exchange(udp, datagram(200, new byte[]{0, 42}));
            assertEquals(200, viaUdp.getShort());
            assertEquals(42, viaUdp.get());
        }
    }

    @Test
    void udpKeepsServingAfterBoundPeersDisconnect() throws Exception {
        RecordingConnectionListener listener = server.getBeanContainer().getComponent(RecordingConnectionListener.class);
        // one more bound peer than there are UDP channels on the port
        for (int i = 0; i <= config.getWorkerThreadNumber(); i++) {
            String id;
            try (TcpTestClient client = tcp(); DatagramSocket udp = new DatagramSocket()) {
                udp.setSoTimeout(5000);
                id = peerId(client);
                assertEquals(0, bind(udp, id));
            }
            waitUntil(() -> listener.disconnected.contains(id));
        }
    }

    @Test
    void udpRefusesUnknownIdAndIgnoresUnboundSender() throws Exception {
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(5000);
            // An id that no TCP peer has gets code 1, and the socket stays unbound.
            assertEquals(1, bind(udp, "no-such-peer"));

            udp.setSoTimeout(500);
            byte[] echo = datagram(7, new byte[]{1});
            udp.send(new DatagramPacket(echo, echo.length, InetAddress.getLoopbackAddress(), config.getUdp().getPort()));
            try {
                // Any reply within 500 ms fails the test; a timeout is the passing case.
                udp.receive(new DatagramPacket(new byte[256], 256));
                throw new AssertionError("an unbound sender got a reply");
            } catch (java.net.SocketTimeoutException expected) {
                // nothing came back
            }
        }
    }

    @Test
    void peerDisconnectSendsReasonAndCloses() throws Exception {
        try (TcpTestClient client = tcp()) {
            // Op 200 with payload 1 then 5 makes the handler disconnect the peer with reason 5.
            client.send(200, (byte) 1, (byte) 5);
            assertDisconnected(client, 5);
        }
    }

    @Test
    void webSocketEchoesBinaryFrame() throws Exception {
        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + config.getWebSocket().getPort() + "/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                        byte[] bytes = new byte[data.remaining()];
                        data.get(bytes);
                        reply.complete(bytes);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // Over WebSocket the message is opcode 7 as 7, 0 and then "hi", with no length header, and
        // it must come back byte for byte.
        byte[] frame = {7, 0, 'h', 'i'};
        webSocket.sendBinary(ByteBuffer.wrap(frame), true);
        assertArrayEquals(frame, reply.get(5, TimeUnit.SECONDS));
        webSocket.abort();
    }

    @Test
    void connectionListenerHearsConnectAndDisconnect() throws Exception {
        RecordingConnectionListener listener = server.getBeanContainer().getComponent(RecordingConnectionListener.class);
        String id;
        try (TcpTestClient client = tcp()) {
            id = peerId(client);
        }
        // connected is checked at once because the id came back over the live connection, while
        // disconnected is polled because the close is seen later.
        assertTrue(listener.connected.contains(id));
        waitUntil(() -> listener.disconnected.contains(id));
    }

    private static TransporterController startExtraTransport(String configPath) throws Exception {
        // A second transport with its own ServerConfig that shares the server's boss and worker
        // groups; each caller stops it.
        ServerConfig extraConfig = new ConfigPropertiesReader().load(configPath, ServerConfig.class);
        TransporterController controller = new TransporterController();
        controller.init(extraConfig, server);
        controller.start(server.getBossThreadGroup(), server.getWorkerThreadGroup());
        return controller;
    }

    @Test
    void idleConnectionGetsReasonFourAndIsClosed() throws Exception {
        TransporterController idle = startExtraTransport("config/idle.properties");
        // 8810 has to match the port set in config/idle.properties.
        try (TcpTestClient client = new TcpTestClient(8810)) {
            assertDisconnected(client, 4);
        } finally {
            idle.stop();
        }
    }

    @Test
    void connectionPastLimitGetsReasonZeroAndIsClosed() throws Exception {
        TransporterController limited = startExtraTransport("config/limit.properties");
        try (TcpTestClient first = new TcpTestClient(8811)) {
            // The first connection is served normally, so the second is the one past the limit and
            // gets reason 0.
            first.send(7, (byte) 1);
            assertEquals(7, first.receive().getShort());
            try (TcpTestClient second = new TcpTestClient(8811)) {
                assertDisconnected(second, 0);
            }
        } finally {
            limited.stop();
        }
    }
}
