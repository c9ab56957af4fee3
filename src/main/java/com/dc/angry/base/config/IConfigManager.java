package com.dc.angry.base.config;

import java.util.Set;

/**
 * The app's configuration: the modules to load, and one section per config name.
 */
public interface IConfigManager {

    /**
     * The section named name parsed as cls, or null when the config has no such section.
     */
    <T> T read(String name, Class<T> cls);

    /**
     * The names of the modules to load, in the configured order.
     */
    Set<String> moduleSet();
}
