package com.obrator.testutil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Blocking loopback client for the TCP transport's frames: 2-byte little-endian length, then a
 * 2-byte little-endian opcode and the payload.
 */
public class TcpTestClient implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;

    public TcpTestClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    public void send(int opCode, byte... payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) (2 + payload.length)).putShort((short) opCode).put(payload);
        socket.getOutputStream().write(frame.array());
    }

    /** The next frame without its length header: opcode and payload, little-endian. */
    public ByteBuffer receive() throws IOException {
        int length = Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
        byte[] body = new byte[length];
        in.readFully(body);
        return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** True when nothing arrives within the given time. */
    public boolean receivesNothing(int millis) throws IOException {
        socket.setSoTimeout(millis);
        try {
            in.read();
            return false;
        } catch (SocketTimeoutException e) {
            return true;
        } finally {
            socket.setSoTimeout(5000);
        }
    }

    /** True when the server has closed the connection. */
    public boolean isClosedByServer() throws IOException {
        try {
            return in.read() == -1;
        } catch (EOFException e) {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
