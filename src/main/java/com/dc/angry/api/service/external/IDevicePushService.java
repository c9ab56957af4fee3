package com.dc.angry.api.service.external;

import com.dc.angry.base.apt.ano.ServiceDefine;

/**
 * The device's own push (path "push/device"); no caller uses a member of it yet.
 */
@ServiceDefine(path = "push/device")
public interface IDevicePushService {
}
