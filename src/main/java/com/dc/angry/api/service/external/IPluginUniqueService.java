package com.dc.angry.api.service.external;

import java.util.Map;

/**
 * What a plugin tells of itself (e.g. its app id).
 */
public interface IPluginUniqueService {

    Map<String, String> getPluginExtraInfo();
}
