/*
 * Server settings declared through BeanConfiguration with config/server.properties: thread counts,
 * four optional protocol sections and network settings. Thread counts of 0 are replaced at read
 * time by values derived from the processor count, and a missing network section is replaced on
 * first access by a NetworkConfig holding its defaults. Protocol getters return null when their
 * section is absent, so callers must check before use.
 */
package com.obrator.core.config;

import com.obrator.bean.annotation.BeanConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BeanConfiguration("config/server.properties")
public class ServerConfig {
    private final Logger logger = LoggerFactory.getLogger(ServerConfig.class);

    /**
     * 0 means choose in the getter; the field itself stays 0, so toString reports 0 rather than
     * the chosen count.
     */
    private int bossThreadNumber = 0;
    private int workerThreadNumber = 0;
    private int schedulerThreadNumber = 0;

    private ProtocolConfig http;
    private ProtocolConfig webSocket;
    private ProtocolConfig tcp;
    private ProtocolConfig udp;
    private NetworkConfig network;

    public int getBossThreadNumber() {
        if (bossThreadNumber == 0) {
            logger.info("Auto select bossThreadNumber={}", (Runtime.getRuntime().availableProcessors() / 2));
            // Half the processor count, e.g. 8 processors gives 4; on a single processor integer
            // division yields 0, which is returned as is.
            return Runtime.getRuntime().availableProcessors() / 2;
        }
        return bossThreadNumber;
    }

    public int getWorkerThreadNumber() {
        if (workerThreadNumber == 0) {
            logger.info("Auto select workerThreadNumber={}", (Runtime.getRuntime().availableProcessors() * 2));
            // Twice the processor count, e.g. 8 gives 16; the choice is logged on every call, not
            // cached.
            return Runtime.getRuntime().availableProcessors() * 2;
        }
        return workerThreadNumber;
    }

    public int getSchedulerThreadNumber() {
        if (schedulerThreadNumber == 0) {
            logger.info("Auto select schedulerThreadNumber={}", (Runtime.getRuntime().availableProcessors() * 2));
            return Runtime.getRuntime().availableProcessors() * 2;
        }
        return schedulerThreadNumber;
    }

    public ProtocolConfig getHttp() {
        return http;
    }

    public ProtocolConfig getWebSocket() {
        return webSocket;
    }

    public ProtocolConfig getTcp() {
        return tcp;
    }

    public ProtocolConfig getUdp() {
        return udp;
    }

    public NetworkConfig getNetwork() {
        // Created once and stored, so later calls and toString share the same defaults object.
        if (network == null) {
            network = new NetworkConfig();
        }
        return network;
    }

    @Override
    public String toString() {
        String result = String.format("%n\tbossThreadNumber=%s, workerThreadNumber=%s, schedulerThreadNumber=%s%n",
                bossThreadNumber, workerThreadNumber, schedulerThreadNumber);

        // Goes through getNetwork(), so calling toString can itself create and store the default
        // NetworkConfig.
        result += getNetwork().toString();

        if (http != null)
            result += "\t[http] " + http.toString();
        if (webSocket != null)
            result += "\t[webSocket]: " + webSocket.toString();
        if (tcp != null)
            result += "\t[tcp]: " + tcp.toString();
        if (udp != null)
            result += "\t[udp] " + udp.toString();

        return result;
    }
}
