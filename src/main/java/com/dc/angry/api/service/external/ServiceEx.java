package com.dc.angry.api.service.external;

import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IBusinessException;

/**
 * Base of the errors that the external services hand to their callers. The code (DcEx's) names the
 * kind of error (the factory constant that made it, e.g. LOGIN_UCENTER_ERROR); pluginCode carries the
 * detail when there is one (a gateway or server code, a status code, 905 for a request timeout,
 * ...); info is the text that came with it.
 */
public abstract class ServiceEx extends DcEx implements IBusinessException {

    private final String name;
    private final Integer pluginCode;
    private final String info;

    protected ServiceEx(String name, int code, Integer pluginCode, String info, Throwable cause) {
        super(code, describe(name, code, pluginCode, info), cause);
        this.name = name;
        this.pluginCode = pluginCode;
        this.info = info;
    }

    private static String describe(String name, int code, Integer pluginCode, String info) {
        StringBuilder sb = new StringBuilder(name).append('(').append(code).append(')');
        if (pluginCode != null) {
            sb.append(" pluginCode=").append(pluginCode);
        }
        if (info != null) {
            sb.append(" info=").append(info);
        }
        return sb.toString();
    }

    /**
     * Name of the factory constant, e.g. "PAY_PARAM_ERROR".
     */
    public String getName() {
        return name;
    }

    public Integer getPluginCode() {
        return pluginCode;
    }

    public String getInfo() {
        return info;
    }
}
