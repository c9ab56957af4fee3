package com.dc.angry.api.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.ano.ServiceDefine;
import com.dc.angry.base.task.ITask;

/**
 * Talks to the user center for the login services and turns their errors into login or account
 * errors.
 */
@ServiceDefine(path = "helper/login")
public interface ILoginHelper {

    /**
     * Sends the params to the user center and yields the body of its reply.
     */
    ITask<String> requestUCenter(JSONObject params);

    /**
     * Logs in (or binds) with a third-party account; yields the platform of that account.
     */
    ITask<String> socialLogin(ISocialService.UidAndToken socialInfo);

    ITask<String> doOnErrorForLogin(Throwable throwable);

    <T> ITask<T> doOnErrorForAccount(Throwable throwable);

    int getUserType();
}
