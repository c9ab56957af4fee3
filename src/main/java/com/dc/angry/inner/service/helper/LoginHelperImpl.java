/*
 * Sends user-center requests through the gateway service and applies each successful reply to the
 * user service: the refresh token, the session token and the login channel. Callers either pass
 * ready JSON params to requestUCenter or hand a social-platform identity to socialLogin.
 * socialLogin builds the params, runs the same request and then records the platform's user type.
 * The state shared across calls is bindMode, set from the "account_system" config, and userType,
 * which requestUCenter resets to 1 and socialLogin then overwrites. Two error converters turn
 * gateway, user-center and social failures into login or account errors wrapped in failed tasks.
 */
package com.dc.angry.inner.service.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;

/**
 * 登录中心助手
 */
@ServiceProvider(ILoginHelper.class)
class LoginHelperImpl implements ILoginHelper {
    // 是否为绑定模式(默认不是)
    private boolean bindMode;
    // 用户类型
    private int userType = 1;

    @FindService
    IGatewayService gatewayService;
    @FindService
    IUserService userService;
    @FindService
    IDeviceService deviceService;
    @FindService
    IGatewayInnerService gatewayInnerService;
    @FindService
    IAccountService accountService;
    /**
     * pushService is the only service here that is null-checked before use; the others are
     * dereferenced directly.
     */
    @FindService
    IPushService pushService;
    @FindService
    IPackageInnerService packageInnerService;

    /**
     * Until this runs, bindMode stays false, so socialLogin builds plain login requests rather
     * than bind requests.
     */
    @SuppressWarnings("unused")
    void onLoad(@ConfigName("account_system") JSONObject config) {
        bindMode = config.getBoolean("login_bind_mode");
    }

    @Override
    public ITask<String> requestUCenter(JSONObject params) {
        // The three steps run in order: build the params, make the gateway call, then check the
        // reply. An exception thrown in the last step, such as UserCenterException for a non-zero
        // Stat, fails the returned task instead of yielding the body.
        return Tasker.just(() -> buildUCenterRequest(params)) // 创建请求参数
                .taskMap(gatewayService::distribute) // 请求用户中心
                .map(info -> handleUCenterRespond(params, info)) // 处理请求结果
                .toTask();
    }

    /**
     * Mutates the caller's JSONObject: "lang" is added and "ignoreGwToken" removed. The same
     * object later passed to handleUCenterRespond therefore no longer has that flag.
     */
    private IGatewayService.GatewayRequestInfo buildUCenterRequest(JSONObject params) {
        IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
        request.servicePath = "usercenter";
        //当前语言
        params.put("lang", packageInnerService.getEngineLanguage());
        // 忽略网关Token支持
        Boolean ignoreGw = params.getBoolean("ignoreGwToken");
        // Removing the flag keeps it out of the body sent to the user center, since setBody
        // serialises params below.
        params.remove("ignoreGwToken");
        // A missing flag counts as true, so the gateway token is ignored unless the caller passes
        // false. For example, {"ignoreGwToken": false} gives ignoreGwToken false, while {} gives
        // true.
        request.ignoreGwToken = ignoreGw == null || ignoreGw;
        request.setBody(params.toJSONString());
        return request;
    }

    /**
     * 处理响应
     * @param params 请求参数
     * @param respondInfo 响应结果
     */
    private String handleUCenterRespond(JSONObject params, IGatewayService.GatewayRespondInfo respondInfo) {
        JSONObject jsonBody = JSON.parseObject(respondInfo.body);
        // getIntValue yields 0 when "Stat" is absent, so a reply without Stat is handled as
        // success.
        final int stat = jsonBody.getIntValue("Stat");
        final String info = jsonBody.getString("Info");
        // 如果错误码
        if (stat != 0) {
            // Throwing here fails the task; doOnErrorForLogin and doOnErrorForAccount later read
            // the code and Info from this exception.
            throw new UserCenterException(info, stat);
        }

        // 更新用户Token
        String userToken = jsonBody.getString("RefreshToken");
        if (null != userToken) {
            // push服务存在时断开push链接
            if (null != pushService) {
                // The push connection is dropped before the new refresh token is stored, and only
                // when the reply carries RefreshToken.
                pushService.disconnectPush();
            }
            userService.updateUserToken(userToken);
        }

        // 更新SessionToken
        String sessionToken = jsonBody.getString("SessionToken");
        if (null != sessionToken) {
            userService.updateSessionToken(sessionToken);
        }

        // 存储当前的登录渠道
        String loginType = params.getString("loginType");
        // loginType is read from the request params, not the reply. An empty or missing value
        // leaves both the stored login type and userType unchanged.
        if (!TextUtils.isEmpty(loginType)) {
            userService.setLoginType(loginType);
            // Reset to 1 for every login that names a channel; socialLogin replaces it afterwards
            // with the platform's own type.
            userType = 1;
        }

        // The raw body string is returned, not the parsed object.
        return respondInfo.body;
    }

    @Override
    public ITask<String> socialLogin(ISocialService.UidAndToken socialInfo) {
        // applySocialUserType runs only after requestUCenter has succeeded, so userType changes
        // only on a successful login. The task's value is the platform name rather than the reply
        // body.
        return Tasker.just(() -> buildSocialLoginParams(socialInfo))
                .taskMap(this::requestUCenter)
                .map(i -> applySocialUserType(socialInfo, i))
                .toTask();
    }

    /**
     * 构建请求参数
     * @param socialInfo 登录结果
     * @return 请求参数
     */
    private JSONObject buildSocialLoginParams(ISocialService.UidAndToken socialInfo) {
        JSONObject params = new JSONObject();
        Agl.d("bind login type = " + bindMode);
        // Actionid(判断是不是绑定模式 是：指定为绑定 否：指定为登录)
        if (bindMode) {
            params.put("ActionId", 10003);
            params.put("SocialToken", socialInfo.token);
        } else {
            params.put("ActionId", 10000);
            params.put("ThirdToken", socialInfo.token);
        }
        // 设备唯一标识
        params.put("DeviceId", deviceService.getEngineDeviceId());
        // DC设备Id
        params.put("DcDeviceId", deviceService.getDcDeviceId());
        // 设备型号
        params.put("DeviceType", deviceService.getDeviceType());
        //设备操作系统
        params.put("DeviceOs", deviceService.getDeviceOs());
        // 第三方平台类型
        params.put("UidType", socialInfo.platform);
        // 第三方Uid
        params.put("ThirdUid", socialInfo.uid);
        // 附加参数
        params.put("Attach", socialInfo.extra);
        // loginType is sent in the body too. handleUCenterRespond also reads it back from these
        // same params to store the login channel and reset userType.
        params.put("loginType", socialInfo.platform);
        return params;
    }

    /**
     * 登录完成
     */
    private String applySocialUserType(ISocialService.UidAndToken user, String info) {
        userType = user.userType;
        return user.platform;
    }

    @Override
    public ITask<String> doOnErrorForLogin(Throwable throwable) {
        // The unknown-error fallback is created up front and kept when the throwable matches none
        // of the branches below.
        ILoginService.LoginEx error = ILoginService.LoginExFactory.LOGIN_UNKNOWN.create(throwable);

        // An existing LoginEx is passed through as it is, so it is not wrapped a second time.
        if (throwable instanceof ILoginService.LoginEx) {
            return Tasker.error(throwable);
        } else if (throwable instanceof IGatewayService.GatewayEx) {
            IGatewayService.GatewayEx gwError = (IGatewayService.GatewayEx) throwable;

            // 204001 and 204102 get their own error kinds; any other gateway code becomes the
            // generic gateway error.
            switch (gwError.getCode()) {
                case 204001:
                    error = ILoginService.LoginExFactory.LOGIN_GATEWAY_DISCONNECT.create(gwError);
                    break;
                case 204102:
                    error = ILoginService.LoginExFactory.LOGIN_GATEWAY_IP_BANNED.create(gwError);
                    break;
                default:
                    error = ILoginService.LoginExFactory.LOGIN_GATEWAY_ERROR.create(gwError);
                    break;
            }
        } else if (throwable instanceof UserCenterException) {
            UserCenterException ucError = (UserCenterException) throwable;
            // The Stat code and Info from the user-center reply are carried over into the login
            // error.
            error = ILoginService.LoginExFactory.LOGIN_UCENTER_ERROR.create(null, ucError.getCode(), ucError.getInfo());
        } else if (throwable instanceof ISocialService.SocialEx) {
            ISocialService.SocialEx sError = (ISocialService.SocialEx) throwable;
            int errCode = sError.getCode();
            // Social code 105002 maps to the cancel error; any other social code maps to the
            // third-party error.
            if (errCode == 105002) {
                error = ILoginService.LoginExFactory.LOGIN_THIRD_CANCEL.create(throwable);
            } else {
                error = ILoginService.LoginExFactory.LOGIN_THIRD_ERROR.create(throwable);
            }
        }

        // Every path returns a failed task; this method never recovers from an error.
        return Tasker.error(error);
    }

    @Override
    public <T> ITask<T> doOnErrorForAccount(Throwable throwable) {
        // Mirrors doOnErrorForLogin with account error kinds, plus 204104. That code maps to
        // ACCOUNT_TOKEN_ERROR here, but on the login side it falls into the generic gateway error.
        IAccountService.AccountEx error = IAccountService.AccountExFactory.ACCOUNT_UNKNOWN.create(throwable);

        if (throwable instanceof IAccountService.AccountEx) {
            return Tasker.error(throwable);
        } else if (throwable instanceof IGatewayService.GatewayEx) {
            IGatewayService.GatewayEx gwError = (IGatewayService.GatewayEx) throwable;

            switch (gwError.getCode()) {
                case 204001:
                    error = IAccountService.AccountExFactory.ACCOUNT_GATEWAY_DISCONNECT.create(gwError);
                    break;
                case 204102:
                    error = IAccountService.AccountExFactory.ACCOUNT_GATEWAY_IP_BANNED.create(gwError);
                    break;
                case 204104:
                    error = IAccountService.AccountExFactory.ACCOUNT_TOKEN_ERROR.create(gwError);
                    break;
                default:
                    error = IAccountService.AccountExFactory.ACCOUNT_GATEWAY_ERROR.create(gwError);
                    break;
            }
        } else if (throwable instanceof UserCenterException) {
            UserCenterException ucError = (UserCenterException) throwable;
            error = IAccountService.AccountExFactory.ACCOUNT_UCENTER_ERROR.create(null, ucError.getCode(), ucError.getInfo());
        } else if (throwable instanceof ISocialService.SocialEx) {
            ISocialService.SocialEx sError = (ISocialService.SocialEx) throwable;
            int errCode = sError.getCode();
            if (errCode == 105002) {
                error = IAccountService.AccountExFactory.ACCOUNT_THIRD_CANCEL.create(throwable);
            } else {
                error = IAccountService.AccountExFactory.ACCOUNT_THIRD_ERROR.create(throwable);
            }
        }

        return Tasker.error(error);
    }

    @Override
    public int getUserType() {
        // Stays 1 until a social login succeeds. Every later request that names a loginType resets
        // it to 1.
        return userType;
    }
}
