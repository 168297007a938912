/*
 * Lists the reasons a socket connection may be closed, as nine plain constants with no attached
 * data or behaviour.
 */
package com.obrator.core.constants.socket;

/**
 * <p>Presents the reason of the disconnection.</p>
 */
public enum DisconnectReason {
    EXCEED_CONNECTION,
    INCOMPATIBLE_VERSION,
    AUTHORIZATION_REQUIRED,
    ANOTHER_DEVICE_LOGIN,
    IDLE_TIMEOUT,
    ADMINISTRATOR_KICK,
    BLOCKED_USER,
    INTERNAL_SERVER_ERROR,
    MAINTENANCE,

}
