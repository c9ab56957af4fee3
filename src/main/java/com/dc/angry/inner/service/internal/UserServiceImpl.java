/*
 * Keeps the session token in memory only, while the user token and login type are persisted
 * through PreferManager under the local_token and login_type keys.
 */
package com.dc.angry.inner.service.internal;

import android.text.TextUtils;

import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

@ServiceProvider(IUserService.class)
public class UserServiceImpl implements IUserService {
    private String token;
    private String loginType;

    @Override
    public String getSessionToken() {
        // A null or empty session token is returned as an empty string, never null.
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        return token;
    }

    @Override
    public void updateSessionToken(String token) {
        this.token = token;
    }

    @Override
    public String getUserToken() {
        String token = PreferManager.get("local_token", "");
        // This uses the opposite convention to getSessionToken: a missing or empty stored token
        // yields null.
        return TextUtils.isEmpty(token) ? null : token;
    }

    void onUnload() {
        PreferManager.remove("local_token", "");
        token = null;
    }

    @Override
    public void setLoginType(String type) {
        loginType = type;
        // A null or empty type clears the in-memory value but leaves the stored one, so
        // getLoginType then falls back to the stored value.
        if (!TextUtils.isEmpty(type)) {
            PreferManager.set("login_type", type);
        }
    }

    @Override
    public String getLoginType() {
        if (TextUtils.isEmpty(loginType)) {
            // Loaded lazily. If nothing is stored, the result is an empty string, and the lookup
            // repeats on each call until a non-empty value is found.
            loginType = PreferManager.get("login_type", "");
        }
        return loginType;
    }

    @Override
    public void updateUserToken(String token) {
        Agl.lm("update user token");
        PreferManager.set("local_token", token);
    }
}
