package com.dc.angry.api.service.external;

/**
 * The user's account. Its calls report errors as AccountEx (see ILoginHelper.doOnErrorForAccount).
 */
public interface IAccountService {

    class AccountEx extends ServiceEx {
        public AccountEx(AccountExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), factory.code, pluginCode, info, cause);
        }
    }

    /**
     * ACCOUNT_UCENTER_ERROR carries the user center's Stat and Info as plugin code and info.
     */
    enum AccountExFactory implements ServiceExFactory<AccountEx> {
        ACCOUNT_UNKNOWN(102000),
        ACCOUNT_GATEWAY_DISCONNECT(102001),
        ACCOUNT_GATEWAY_IP_BANNED(102002),
        ACCOUNT_GATEWAY_ERROR(102003),
        ACCOUNT_TOKEN_ERROR(102004),
        ACCOUNT_UCENTER_ERROR(102005),
        ACCOUNT_THIRD_CANCEL(102006),
        ACCOUNT_THIRD_ERROR(102007);

        final int code;

        AccountExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public AccountEx create(Throwable cause, Integer pluginCode, String info) {
            return new AccountEx(this, cause, pluginCode, info);
        }
    }
}
