package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IEngineLogService;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * The engine's log service. IEngineLogService declares no calls yet.
 */
@ServiceProvider(IEngineLogService.class)
public class EngineLogServiceImpl implements IEngineLogService {
}
