package com.dc.angry.api.service.external;

/**
 * Ads. Named for the engine as "AdService"; no caller uses a member of it yet.
 */
public interface IAdService {
}
