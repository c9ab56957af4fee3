package com.dc.angry.api.service.internal;

import com.dc.angry.api.service.manager.IServiceHolder;
import com.dc.angry.base.task.ITask;

/**
 * The service dispatcher itself, as services see it: the service holders of the module paths.
 */
public interface IDispatcherService {

    /**
     * The holder of module path module ("" for the root); valid once loading placed services there.
     */
    IServiceHolder getServiceMgr(String module);

    /**
     * The holder of the root path "".
     */
    IServiceHolder getServiceMgr();

    /**
     * The root holder, given when loading has ended.
     */
    ITask<IServiceHolder> getServiceMgrByLazy();

    /**
     * The holder of module path module, given when loading has ended; fails if there is none.
     */
    ITask<IServiceHolder> getServiceMgrByLazy(String module);
}
