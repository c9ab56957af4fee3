package com.dc.angry.api.service.external;

/**
 * Native logs. Named for the engine as "NativeLogService"; no caller uses a member of it yet.
 */
public interface INativeLogService {
}
