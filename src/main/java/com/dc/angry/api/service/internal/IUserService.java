/*
 * Gets and sets the current user token, session token and login type; updateSessionToken carries
 * an @Aop tag that names a debug controller class.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.aop.ano.Aop;

public interface IUserService {

    String getUserToken();

    String getSessionToken();

    String getLoginType();


    void updateUserToken(String uid);

    @Aop(useString = "com.dc.angry.log.view.aop.DebugUserController")
    void updateSessionToken(String session);

    void setLoginType(String loginType);
}
