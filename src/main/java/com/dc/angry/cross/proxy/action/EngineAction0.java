/*
 * Sends a no-argument callback to the engine as method "call" with no parameters.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineAction0 extends EngineProxy implements Action0 {

    @Override
    public void call() {
        invoke("call");
    }
}
