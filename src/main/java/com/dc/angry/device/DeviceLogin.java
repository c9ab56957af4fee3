/*
 * Performs a device-based login as an asynchronous task. It builds a request object from the
 * device service's identifiers, announces the start through the notify service, sends the request
 * through the login helper, and on success announces the end and yields the login type. Failures
 * at any step are handed to the login helper's error handler. The service fields are assigned from
 * outside after construction, so login can only work once they are set.
 */
package com.dc.angry.device;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;

@ServiceProvider(
    value = ILoginService.class,
    extra = "device"
)
public class DeviceLogin implements ILoginService {

    @FindService
    IDeviceService deviceService;

    @FindService
    ILoginHelper loginHelper;

    @FindService
    IGatewayInnerService gatewayInnerService;

    @FindService
    IPackageService packageService;

    @FindService
    INotifyService notifyService;

    @Override
    public ITask<String> login() {
        return Tasker.just(() -> {
            JSONObject params = new JSONObject();
            params.put("ActionId", 10002);
            params.put("loginType", "device");
            params.put("DeviceId", deviceService.getEngineDeviceId());
            params.put("DcDeviceId", deviceService.getDcDeviceId());
            params.put("DeviceType", deviceService.getDeviceType());
            params.put("DeviceOs", deviceService.getDeviceOs());
            return params;
        })
            .map(params -> {
                notifyService.notify("device_login_start", "DEVICE", null);
                return params;
            })
            .taskMap(loginHelper::requestUCenter)
            .map(cookies -> "device")
            .map(loginType -> {
                // On success, the cookie result from requestUCenter has already been replaced by
                // the literal "device", so that is the value passed here and returned by the task.
                notifyService.notify("device_login_end", "DEVICE", null);
                return loginType;
            })
            .doOnError(loginHelper::doOnErrorForLogin)
            .toTask();
    }
}
