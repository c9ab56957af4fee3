/*
 * Registers this class in the service registry under IAccountService. The class has no methods of
 * its own and holds six references marked with @FindService. Its ILoginHelper field points at a
 * helper whose provider in turn looks up IAccountService, so the two objects refer to each other.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * The user's account service. IAccountService declares no calls yet; the services the account
 * calls work through are injected here.
 */
@ServiceProvider(IAccountService.class)
public class AccountServiceImpl implements IAccountService {
    /**
     * These fields are package-private and have no initializer, so each stays null until something
     * assigns it.
     */
    @FindService
    IUserService userService;
    @FindService
    IGatewayInnerService gatewayInnerService;
    @FindService
    IPackageService packageService;
    @FindService
    IDeviceService deviceService;
    @FindService
    ILoginHelper loginHelper;
    @FindService
    IErrorMsgHelper errorMsgHelper;
}
