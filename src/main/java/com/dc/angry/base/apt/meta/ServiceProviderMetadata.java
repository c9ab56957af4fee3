package com.dc.angry.base.apt.meta;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One registration of a service: its type and extra, how its instance is got, its dependencies,
 * and the hooks run on load (with the config), start and unload. The generated Provider$ classes
 * fill the fields in an initializer block.
 */
public class ServiceProviderMetadata {

    public String path = "";
    public Type serviceType;
    public String extra = "";
    public Func0<Object> serviceGetter;
    public InitialType initialType = InitialType.JUST;
    public Action2<Object, IConfigManager> onLoadAction;
    public Action1<Object> onStartAction;
    public Action1<Object> onUnloadAction;
    public List<ServiceFindingMetadata> serviceFindings = new ArrayList<>();
}
