package com.dc.angry.api.service.external;

/**
 * Verification. Named for the engine as "VerificateService"; no caller uses a member of it yet.
 */
public interface IVerificateService {
}
