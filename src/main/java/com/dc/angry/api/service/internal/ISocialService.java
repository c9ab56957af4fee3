package com.dc.angry.api.service.internal;

import com.dc.angry.api.service.external.ServiceEx;
import com.dc.angry.api.service.external.ServiceExFactory;
import com.dc.angry.base.task.ITask;

/**
 * A third-party account platform (the provider's extra, e.g. "google", "facebook"): signs the user
 * in there and yields the platform's uid and token, which the login helper exchanges at the user
 * center.
 */
public interface ISocialService {

    ITask<UidAndToken> getUidAndToken();

    /**
     * The account on a platform. extra goes to the user center as "Attach"; userType becomes the
     * login helper's user type after a social login.
     */
    class UidAndToken {
        public String platform;
        public String uid;
        public String token;
        public String extra;
        public int userType = 1;

        public UidAndToken(String platform, String uid, String token) {
            this.platform = platform;
            this.uid = uid;
            this.token = token;
        }
    }

    class SocialEx extends ServiceEx {
        public SocialEx(SocialExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), factory.code, pluginCode, info, cause);
        }
    }

    /**
     * SOCIAL_CANCEL is the user backing out of the platform's sign-in or share; SOCIAL_ERROR any
     * failure there.
     */
    enum SocialExFactory implements ServiceExFactory<SocialEx> {
        SOCIAL_ERROR(105001),
        SOCIAL_CANCEL(105002);

        final int code;

        SocialExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public SocialEx create(Throwable cause, Integer pluginCode, String info) {
            return new SocialEx(this, cause, pluginCode, info);
        }
    }
}
