package com.dc.angry.api.service.internal;

import com.dc.angry.base.apt.ano.ServiceDefine;

/**
 * Marker of plugin services, defined on path "_".
 */
@ServiceDefine(path = "_")
public interface IPluginService {
}
