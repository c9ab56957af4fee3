/*
 * Gives out long handles for typed objects, resolves a handle back to its value, and drops a
 * handle.
 */
package com.dc.angry.cross.processor.api;

import com.dc.angry.base.arch.IType;

public interface IReferenceManager {


    IDataConverter.TypedValue get(long ref);

    long ref(IType type, Object object);

    void unRef(long ref);
}
