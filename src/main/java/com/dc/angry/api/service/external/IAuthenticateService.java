package com.dc.angry.api.service.external;

/**
 * Authentication. Named for the engine as "AuthenticateService"; no caller uses a member of it yet.
 */
public interface IAuthenticateService {
}
