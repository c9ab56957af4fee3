package com.dc.angry.base.global;

/**
 * When a service instance is made. JUST: at load, by the dispatcher.
 */
public enum InitialType {
    JUST
}
