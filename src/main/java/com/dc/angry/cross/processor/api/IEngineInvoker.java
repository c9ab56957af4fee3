package com.dc.angry.cross.processor.api;

import com.dc.angry.api.interfaces.platform.IEnginePlatform;

public interface IEngineInvoker {

    /**
     * 调用引擎模块中的接口/代理类中的方法
     *
     * @param ref             代理类对象的引用
     * @param invokeName      方法名称
     * @param parameterValues 参数列表
     */
    void invoke(long ref, String invokeName, IDataConverter.TypedValue... parameterValues);

    /**
     * 释放对象引用
     */
    void release(long ref);

    /**
     * Sets the engine platform this invoker works with.
     */
    void setEngine(IEnginePlatform engine);
}
