package com.dc.angry.api.service.internal;

/**
 * Turns SDK notifications into monitor reports. It has no members: the service works through the
 * notify observer it registers when started.
 */
public interface IDCEventManagerService {
}
