/*
 * Contract for reading and writing an auth token string, each call taking an int timeout.
 */
package com.obrator.core.authentication;

public interface IAuthorizedEntity {
    String getAuthToken(int timeout);

    void setAuthToken(int timeout, String val);
}
