package com.dc.angry.api.service.external;

import com.dc.angry.base.task.ITask;

/**
 * One way to log in ("device", "google", "facebook", ...: the provider's extra).
 */
public interface ILoginService {

    /**
     * Logs in through the user center and gives the login type.
     */
    ITask<String> login();

    class LoginEx extends ServiceEx {
        public LoginEx(LoginExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), factory.code, pluginCode, info, cause);
        }
    }

    /**
     * LOGIN_UCENTER_ERROR carries the user center's Stat and Info as plugin code and info.
     */
    enum LoginExFactory implements ServiceExFactory<LoginEx> {
        LOGIN_UNKNOWN(101000),
        LOGIN_GATEWAY_DISCONNECT(101001),
        LOGIN_GATEWAY_IP_BANNED(101002),
        LOGIN_GATEWAY_ERROR(101003),
        LOGIN_UCENTER_ERROR(101004),
        LOGIN_THIRD_CANCEL(101005),
        LOGIN_THIRD_ERROR(101006);

        final int code;

        LoginExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public LoginEx create(Throwable cause, Integer pluginCode, String info) {
            return new LoginEx(this, cause, pluginCode, info);
        }
    }
}
