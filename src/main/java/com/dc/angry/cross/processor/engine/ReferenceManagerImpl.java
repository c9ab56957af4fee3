package com.dc.angry.cross.processor.engine;

import com.dc.angry.base.arch.IType;
import com.dc.angry.cross.preset.INativePreset;
import com.dc.angry.cross.preset.NativeServicePreset;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IReferenceManager;
import com.dc.angry.utils.log.Agl;

import java.util.HashMap;
import java.util.Map;

/**
 * 引用管理器 (原生对象)
 */

class ReferenceManagerImpl implements IReferenceManager {

    private Map<Long, IDataConverter.TypedValue> refs = new HashMap<>();
    /**
     * Ids start at -1, and the preset registered in the constructor takes that id. Later objects
     * get 0, 1, 2 and so on.
     */
    private long nextRefId = -1;

    ReferenceManagerImpl() {
        ref(IType.from(INativePreset.class), new NativeServicePreset());
    }

    /**
     * 创建对原生对象的引用
     */
    @Override
    public synchronized long ref(IType iType, Object object) {

        IDataConverter.TypedValue tv = new IDataConverter.TypedValue(iType, object);
        tv.passType = IDataConverter.PassType.REFERENCE;
        // ref is synchronized so two callers never share an id. Lookups and removals take the same
        // lock, as the engine's thread and others reach the one map.
        refs.put(nextRefId, tv);
        return nextRefId++;
    }

    @Override
    public synchronized void unRef(long refId) {
        Agl.d("[CROSS_MANAGER] 解除对原生对象引用: " + refId);
        // The preset's id -1 is never removed, so the engine can always reach it.
        if (refId == -1) {
            return;
        }
        refs.remove(refId);
    }

    @Override
    public synchronized IDataConverter.TypedValue get(long refId) {
        return refs.get(refId);
    }
}
