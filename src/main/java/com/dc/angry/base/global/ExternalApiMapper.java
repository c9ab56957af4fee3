package com.dc.angry.base.global;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Maps the names the engine uses for services ("PackageService", ...) to their interfaces.
 * GenManager$api fills it when that class is loaded.
 */
public final class ExternalApiMapper {

    private static final Map<String, Class<?>> apis = new ConcurrentHashMap<>();

    private ExternalApiMapper() {
    }

    public static void map(String name, Class<?> api) {
        apis.put(name, api);
    }

    /**
     * The interface mapped to name, or null for an unknown (or null) name.
     */
    public static Class<?> get(String name) {
        return name == null ? null : apis.get(name);
    }
}
