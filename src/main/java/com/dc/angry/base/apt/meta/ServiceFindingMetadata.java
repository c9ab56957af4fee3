package com.dc.angry.base.apt.meta;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func1;

/**
 * One dependency of a service: the service of type cls registered under extra at module path,
 * and the setter that stores it. setter takes the service instance and gives the callback that
 * receives the found dependency.
 */
public class ServiceFindingMetadata {

    public String path;
    public Class<?> cls;
    public String extra;
    public Func1<Action1, Object> setter;

    public static ServiceFindingMetadata create(String path, Class<?> cls, String extra, Func1<Action1, Object> setter) {
        ServiceFindingMetadata metadata = new ServiceFindingMetadata();
        metadata.path = path;
        metadata.cls = cls;
        metadata.extra = extra;
        metadata.setter = setter;
        return metadata;
    }
}
