package com.dc.angry.utils.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of exceptions for the logs.
 */
public final class ExHandleUtils {

    private ExHandleUtils() {
    }

    /**
     * The throwable's full stack trace, causes included, as printStackTrace writes it; null
     * gives "".
     */
    public static String exMsg(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
