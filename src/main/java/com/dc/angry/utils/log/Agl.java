package com.dc.angry.utils.log;

import android.util.Log;

import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.utils.common.ExHandleUtils;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The SDK's logger over android.util.Log. A message with arguments is formatted with
 * String.format when it holds a '%'; otherwise the arguments are appended, separated by spaces.
 * A Throwable argument is written as its stack trace. Each line also goes to the log capture,
 * when one is set.
 */
public final class Agl {
    public static final String TAG = "Agl";
    /** Tag of the lines given to logCode: exception reports meant for the code log. */
    public static final String CODE_TAG = "AglCode";

    private static volatile ILogCapture logCapture;

    private Agl() {
    }

    public static void setLogCapture(ILogCapture capture) {
        logCapture = capture;
    }

    public static void d(String msg, Object... args) {
        log(Log.DEBUG, TAG, format(msg, args));
    }

    /**
     * Debug line built by the function: item1 is the format, item2 its arguments.
     */
    public static void d(Func0<Tuple2<String, Object[]>> message) {
        Tuple2<String, Object[]> t = message.call();
        log(Log.DEBUG, TAG, format(t.item1, t.item2));
    }

    /**
     * A plain informational message line.
     */
    public static void lm(String msg, Object... args) {
        log(Log.INFO, TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        log(Log.WARN, TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        log(Log.ERROR, TAG, format(msg, args));
    }

    /**
     * An error report, such as ExHandleUtils.exMsg of a caught exception, logged as an error under
     * CODE_TAG.
     */
    public static void logCode(String msg) {
        log(Log.ERROR, CODE_TAG, msg);
    }

    private static void log(int priority, String tag, String msg) {
        String line = msg == null ? "null" : msg;
        Log.println(priority, tag, line);
        ILogCapture capture = logCapture;
        if (capture != null) {
            capture.onLog(priority, tag, line);
        }
    }

    private static String format(String msg, Object[] args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Throwable ? ExHandleUtils.exMsg((Throwable) args[i]) : args[i];
        }
        if (msg != null && msg.indexOf('%') >= 0) {
            try {
                return String.format(Locale.US, msg, shown);
            } catch (IllegalFormatException ignored) {
                // fall through: append the arguments as they are
            }
        }
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object arg : shown) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
