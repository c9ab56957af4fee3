package com.dc.angry.api.service.external;

/**
 * The game's events. Named for the engine as "EventService"; no caller uses a member of it yet.
 */
public interface IEventService {
}
