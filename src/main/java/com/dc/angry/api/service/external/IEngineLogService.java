package com.dc.angry.api.service.external;

/**
 * Logs of the game engine. Named for the engine as "EngineLogService"; no caller uses a member of it yet.
 */
public interface IEngineLogService {
}
