/*
 * Decides which protocol listeners run and drives them as one unit. init looks at the TCP, UDP,
 * WebSocket and HTTP config sections and creates a transporter for each one that is present and
 * enabled. It wires HTTP to the server's HTTP registry and the rest to its socket registry. start
 * and stop then loop over whatever was created. The isSupport methods report which kinds exist, so
 * callers can tell whether HTTP or socket support is needed.
 */
package com.obrator.core.transporter;

import com.obrator.core.Server;
import com.obrator.core.config.ProtocolConfig;
import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.Protocol;
import com.obrator.core.transporter.http.HttpTransporter;
import com.obrator.core.transporter.socket.TcpTransporter;
import com.obrator.core.transporter.socket.UdpTransporter;
import com.obrator.core.transporter.socket.WebSocketTransporter;

import io.netty.channel.EventLoopGroup;

import java.util.HashMap;
import java.util.Map;

public class TransporterController {

    /**
     * Keyed by protocol, so there is at most one transporter per protocol; HashMap iteration order
     * decides the order in which start and stop visit them.
     */
    private Map<Protocol, AbstractTransporter> transporters = new HashMap<>();

    public void init(ServerConfig config, Server server) {
        //TCP
        addTransportIfNeeded(Protocol.TCP, config, config.getTcp(), server);

        //UDP
        addTransportIfNeeded(Protocol.UDP, config, config.getUdp(), server);

        //Websocket
        addTransportIfNeeded(Protocol.WEB_SOCKET, config, config.getWebSocket(), server);

        //HTTP
        addTransportIfNeeded(Protocol.HTTP, config, config.getHttp(), server);
    }

    public void start(EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws Exception {
        for (AbstractTransporter transporter : transporters.values()) {
            // An exception from one transporter ends the loop, leaving transporters already
            // started running and the rest unstarted.
            transporter.start(bossGroup, workerGroup);
        }
    }

    public void stop() throws Exception {
        for (AbstractTransporter transporter : transporters.values()) {
            transporter.stop();
        }
    }

    public boolean isEmpty() {
        return transporters.isEmpty();
    }

    public boolean isSupportHttp() {
        return transporters.containsKey(Protocol.HTTP);
    }

    public boolean isSupportSocket() {
        return transporters.containsKey(Protocol.TCP)
                || transporters.containsKey(Protocol.UDP)
                || transporters.containsKey(Protocol.WEB_SOCKET);
    }

    private void addTransportIfNeeded(Protocol protocol, ServerConfig config, ProtocolConfig protocolConfig, Server server) {
        // A null section, a disabled one, or a protocol already added is skipped, so calling init
        // again changes nothing for protocols it already holds.
        if (protocolConfig != null
                && protocolConfig.isEnable()
                && !transporters.containsKey(protocol)) {
            int port = protocolConfig.getPort();

            AbstractTransporter transporter = createTransporter(config, protocol, port);
            if (protocol == Protocol.HTTP) {
                transporter.setHandlerRegistry(server.getHttpHandlerRegistry());
            } else {
                transporter.setHandlerRegistry(server.getSocketHandlerRegistry());
            }

            transporters.put(protocol, transporter);
        }
    }

    private AbstractTransporter createTransporter(ServerConfig config, Protocol protocol, int port) {
        switch (protocol) {
            case TCP:
                return new TcpTransporter(config, port);
            case UDP:
                // UDP receives the worker thread number as its count of bound channels.
                return new UdpTransporter(config, port, config.getWorkerThreadNumber());
            case HTTP:
                return new HttpTransporter(config, port);
            case WEB_SOCKET:
                return new WebSocketTransporter(config, port);
            default:
                throw new IllegalArgumentException(
                        String.format("Protocol %s is not supported yet!", protocol.name()));
        }
    }
}
