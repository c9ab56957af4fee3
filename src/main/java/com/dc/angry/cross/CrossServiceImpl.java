/*
 * Serves the engine's calls into native objects. A reference id is looked up in the shared
 * CrossProcessor, and the named method is found through TypeMetadataManager. The string arguments
 * are converted to that method's parameter types, and the call runs between the optional
 * interceptor's before and after hooks. The result is then converted back to a string. The engine
 * also releases references and installs itself as the outgoing target through this service. The
 * invokerHelper field is injected by the provider class and may be null, in which case no hooks
 * run.
 */
package com.dc.angry.cross;

import com.dc.angry.api.aop.interfaces.IInvokeHandler;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.api.service.internal.ICrossService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.IType;
import com.dc.angry.cross.ano.ReturnReference;
import com.dc.angry.cross.processor.engine.CrossProcessor;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.bean.TypeMetadataManager;
import com.dc.angry.utils.common.TypeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

@ServiceProvider(ICrossService.class)
class CrossServiceImpl implements ICrossService {

    @FindService
    IInvokerInterceptHelper invokerHelper;

    @Override
    public String invoke(long refId, String methodName, String[] args) throws Throwable {
        // The id must be one handed out by the reference manager, such as -1 for the built-in
        // native service preset.
        IDataConverter.TypedValue t = CrossProcessor.instance.get(refId);
        assert t != null;
        Method m = TypeMetadataManager.Instance.getTypeMetadata(t.type.getRawType()).getMethod(methodName);
        return _invoke(t, m, args);
    }

    @Override
    public void unRef(long refId) {
        CrossProcessor.instance.unRef(refId);
    }

    @Override
    public void setEngine(IEnginePlatform engine) {
        CrossProcessor.instance.setEngine(engine);
    }

    @Override
    public String getObjNameByRef(long refId) {
        IDataConverter.TypedValue tv = CrossProcessor.instance.get(refId);
        // Returns an empty string both for an unknown id and for a reference that holds null.
        return tv == null || tv.obj == null ? "" : TypeUtil.getTypeName(tv.obj.getClass());
    }

    private String _invoke(IDataConverter.TypedValue obj, Method m, String[] params) throws Throwable {
        // Each generic parameter type is paired with the referenced object's recorded type before
        // conversion.
        IType[] argsType = getMethodITypes(obj, m);

        Object[] actualParams = new Object[argsType.length];
        // Converts only as many arguments as both the method and the engine supply: with three
        // parameters and two strings the third stays null, and extra strings are ignored.
        for (int i = 0; i < argsType.length && i <= params.length - 1; i++) {
            actualParams[i] = CrossProcessor.instance.toValue(argsType[i], params[i]);
        }
        IInvokeHandler.InvokeContext ic = new IInvokeHandler.InvokeContext(m, obj.obj, actualParams);
        // The processor itself is the delegate handed to the interceptor hooks along with the
        // method, receiver and arguments.
        ic.delegateObject = CrossProcessor.instance;

        if (invokerHelper != null) {
            invokerHelper.handleInfoBeforeInvoke(ic);
        }
        try {
            // Only InvocationTargetException is captured, so the after-hook sees exceptions thrown
            // by the method itself, while reflective access errors propagate at once and skip the
            // after-hook.
            ic.returnValue = m.invoke(ic.object, ic.params);
        } catch (InvocationTargetException e) {
            ic.exception = e.getTargetException() != null ? e.getTargetException() : e;
        }
        if (invokerHelper != null) {
            invokerHelper.handleInfoAfterInvoke(ic);
        }
        // The exception is rethrown only after the after-hook, which has the context's exception
        // field available.
        if (ic.exception != null) {
            throw ic.exception;
        }

        // Void methods yield null rather than a serialized value.
        if (m.getReturnType().equals(void.class)) {
            return null;
        }
        IType from = IType.from(m.getGenericReturnType(), obj.type);
        IDataConverter.TypedValue tv = new IDataConverter.TypedValue(from, ic.returnValue);
        ReturnReference rr = m.getAnnotation(ReturnReference.class);
        // A non-empty annotation value replaces the declared return type with the class it
        // resolves to, and AUTO lets the converter choose table serializer, reference or plain
        // bean by that class.
        if (rr != null) {
            if (!"".equals(rr.value())) {
                tv.type = IType.from(ReturnReference.TypeResolver.resolveReturnClass(rr, ic.params));
                tv.passType = IDataConverter.PassType.AUTO;
            }
            return CrossProcessor.instance.toString(tv);
        }
        return CrossProcessor.instance.toString(tv);
    }


    private IType[] getMethodITypes(IDataConverter.TypedValue obj, Method m) {
        Type[] ts = m.getGenericParameterTypes();
        IType[] iTypes = new IType[ts.length];
        for (int i = 0; i < ts.length; i++) {
            iTypes[i] = IType.from(ts[i], obj.type);
        }
        return iTypes;
    }
}
