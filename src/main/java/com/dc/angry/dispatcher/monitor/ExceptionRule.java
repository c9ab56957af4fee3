package com.dc.angry.dispatcher.monitor;

import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IBusinessException;

import java.lang.reflect.Method;

/**
 * How errors are shown to the engine (DcEx.dump). A DcEx gives its code and message. A business
 * exception gives its public getCode() (a number) and getInfo() text when it has them, else -1
 * and its message. Any other Throwable gives -1 and its toString().
 */
public class ExceptionRule implements DcEx.Rule {

    private static final int UNKNOWN_CODE = -1;

    @Override
    public int codeOf(Throwable e) {
        if (e instanceof DcEx) {
            return ((DcEx) e).getCode();
        }
        if (e instanceof IBusinessException) {
            Object code = callGetter(e, "getCode");
            if (code instanceof Number) {
                return ((Number) code).intValue();
            }
        }
        return UNKNOWN_CODE;
    }

    @Override
    public String messageOf(Throwable e) {
        if (e instanceof DcEx) {
            return e.getMessage();
        }
        if (e instanceof IBusinessException) {
            Object info = callGetter(e, "getInfo");
            return info != null ? info.toString() : e.getMessage();
        }
        return String.valueOf(e);
    }

    private static Object callGetter(Throwable e, String name) {
        try {
            Method method = e.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(e);
        } catch (Exception ignored) {
            return null;
        }
    }
}
