package com.dc.angry.base.ex;

import com.alibaba.fastjson.JSONObject;

/**
 * The SDK's own exception: a numeric code and a message. Errors handed to the engine are turned
 * into text by dump, through the rule set once at start-up.
 */
public class DcEx extends RuntimeException {

    /**
     * Decides the code and message that stand for any Throwable when it is dumped.
     */
    public interface Rule {
        int codeOf(Throwable e);

        String messageOf(Throwable e);
    }

    private static volatile Rule rule;

    private final int code;

    public DcEx(int code, String message) {
        super(message);
        this.code = code;
    }

    public DcEx(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static void setRule(Rule rule) {
        DcEx.rule = rule;
    }

    /**
     * The JSON text {"code": ..., "msg": ...} for e. Without a rule, a DcEx gives its own code and
     * any other Throwable gives -1 with its toString().
     */
    public static String dump(Throwable e) {
        Rule current = rule;
        JSONObject json = new JSONObject(true);
        if (current != null) {
            json.put("code", current.codeOf(e));
            json.put("msg", current.messageOf(e));
        } else if (e instanceof DcEx) {
            json.put("code", ((DcEx) e).getCode());
            json.put("msg", e.getMessage());
        } else {
            json.put("code", -1);
            json.put("msg", String.valueOf(e));
        }
        return json.toJSONString();
    }
}
