package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.INativeLogService;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * The native log service. INativeLogService declares no calls yet.
 */
@ServiceProvider(INativeLogService.class)
public class NativeLogServiceImpl implements INativeLogService {
}
