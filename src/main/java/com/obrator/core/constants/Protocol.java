/*
 * Transport kinds the server can use.
 */
package com.obrator.core.constants;

public enum Protocol {
    TCP,
    UDP,
    WEB_SOCKET,
    HTTP,
}
