package com.dc.angry.cross.processor.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods of each type, by name, as the engine calls them; read once per type.
 */
public class TypeMetadataManager {

    public static final TypeMetadataManager Instance = new TypeMetadataManager();

    private final Map<Class<?>, TypeMetadata> metadata = new ConcurrentHashMap<>();

    private TypeMetadataManager() {
    }

    public TypeMetadata getTypeMetadata(Class<?> type) {
        return metadata.computeIfAbsent(type, TypeMetadata::new);
    }

    public static class TypeMetadata {
        private final Class<?> type;
        private final Map<String, Method> methods = new HashMap<>();

        TypeMetadata(Class<?> type) {
            this.type = type;
            for (Method m : type.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()) {
                    continue;
                }
                // The engine calls by name only: of methods sharing a name, an abstract one wins
                // over a default one, otherwise the first found stays.
                Method old = methods.get(m.getName());
                if (old == null || (old.isDefault() && !m.isDefault())) {
                    methods.put(m.getName(), m);
                }
            }
        }

        public Method getMethod(String name) throws NoSuchMethodException {
            Method m = methods.get(name);
            if (m == null) {
                throw new NoSuchMethodException(type.getName() + "." + name);
            }
            return m;
        }
    }
}
