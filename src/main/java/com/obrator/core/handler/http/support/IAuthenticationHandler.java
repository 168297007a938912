package com.obrator.core.handler.http.support;

import com.obrator.core.authentication.IAuthorizedEntity;

/**
 * <p>Children of this should implement the logic to check and get the client identity with the access-token input.</p>
 */
public interface IAuthenticationHandler {

    /**
     * <p>Called when a request is initialized and requires the identity of client.</p>
     *
     * @param provider The implementation of authentication to use.
     * @param uuid The client identity (example: email, code, device id, etc) to check.
     * @param accessToken The access-token to pair with the given uuid.
     * @param forceRegister Indicates the need of creating new user with the information provided if the uuid has yet to
     *                      be associated.
     * @return The {@link IAuthorizedEntity} or {@code null} if the given information is invalid.
     */
    IAuthorizedEntity authenticate(int provider, String uuid, String accessToken, boolean forceRegister);

}
