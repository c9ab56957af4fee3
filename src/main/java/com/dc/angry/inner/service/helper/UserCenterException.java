package com.dc.angry.inner.service.helper;

import com.dc.angry.base.ex.IBusinessException;

/**
 * The user center answered with a Stat other than 0. Carries that Stat as the code and the reply's
 * Info text. Unchecked, so it can leave a task's map step.
 */
class UserCenterException extends RuntimeException implements IBusinessException {
    private final int code;
    private final String info;

    UserCenterException(String info, int code) {
        super("user center error " + code + ": " + info);
        this.code = code;
        this.info = info;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }
}
