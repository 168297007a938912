/*
 * Contract for an object holding a Peer and a flag for whether that peer is authorized, each with
 * a getter and setter.
 */
package com.obrator.core.authentication.socket;

import com.obrator.core.handler.socket.support.context.Peer;

public interface IPeerAuthentication {

    Peer getPeer();

    void setPeer(Peer peer);

    void setPeerAuthorized(boolean peerAuthorized);

    boolean isPeerAuthorized();

}
