package com.dc.angry.api.service.helper;

import com.dc.angry.api.interfaces.platform.ICoronaFunc;
import com.dc.angry.api.interfaces.platform.IUnityFunc;

import java.util.List;

/**
 * Keeps the callback objects the engines hand in; calls on engine objects go to them.
 */
public interface IPlatformFuncRegisterHelper {

    void clear();

    void registerCoronaFunc(ICoronaFunc func);

    void registerUnityFunc(IUnityFunc func);

    List<ICoronaFunc> getAllCoronaFunc();

    List<IUnityFunc> getAllUnityFunc();
}
