package com.dc.angry.base.apt.api;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * What one module (com.dc.angry.gen.GenManager$<module>) contributes: the module paths of its
 * service interfaces, and its providers.
 */
public interface IGenManager {

    Map<Type, String> getServiceDefines();

    IGenProvider[] getServiceProviders();
}
