package com.dc.angry.utils.log;

/**
 * Receives every line that Agl logs, after it went to android.util.Log. Set it with
 * Agl.setLogCapture.
 */
public interface ILogCapture {

    /**
     * @param priority the android.util.Log priority (Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR)
     * @param tag      Agl.TAG, or Agl.CODE_TAG for the lines given to Agl.logCode
     * @param msg      the formatted line
     */
    void onLog(int priority, String tag, String msg);
}
