package com.dc.angry.cross.processor.bean;

/**
 * What the engine receives for a native object: its reference id, as {"__ref": id}. Engine
 * objects come back the same way (see EngineProxy).
 */
public class NativeRefObject {

    public long __ref;

    public NativeRefObject(long ref) {
        this.__ref = ref;
    }
}
