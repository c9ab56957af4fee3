/*
 * Forwards push-service callbacks to the engine object behind __ref. Connect and disconnect go
 * across as bare calls, and each response goes across as one String-typed argument.
 */
package com.dc.angry.cross.proxy.other;

import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.base.arch.IType;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

/**
 * 将推送回调转发给引擎的代理
 */
public class EnginePushListener extends EngineProxy implements IPushService.IPushListener {

    @Override
    public void onConnect() {
        invoke("onConnect");
    }

    @Override
    public void onDisconnect() {
        invoke("onDisconnect");
    }

    /**
     * The String type is fixed here rather than read from currentType, so this method does not
     * depend on type arguments.
     */
    @Override
    public void onRespond(String content) {
        invoke("onRespond", new TypedValue(IType.from(String.class), content));
    }
}
