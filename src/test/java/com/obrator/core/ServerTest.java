/*
 * Starts the server through main with no arguments, sends a TCP ping with opcode 0 and byte 42,
 * and expects opcode 0 and the same byte back. The finally block stops the server even if the
 * exchange fails, and isStarted must then be false.
 */
package com.obrator.core;

import com.obrator.testutil.TcpTestClient;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ServerTest {

    @Test
    void mainStartsFromShippedConfigAnswersPingAndStops() throws Exception {
        Server.main(new String[0]);
        Server server = Server.Instance();
        try (TcpTestClient client = new TcpTestClient(server.getServerConfig().getTcp().getPort())) {
            client.send(0, (byte) 42);
            ByteBuffer reply = client.receive();
            assertEquals(0, reply.getShort());
            assertEquals(42, reply.get());
        } finally {
            server.stop();
        }
        assertFalse(server.isStarted());
    }
}
