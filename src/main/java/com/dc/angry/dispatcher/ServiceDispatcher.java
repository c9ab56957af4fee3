/*
 * Loads, wires and runs the lifecycle of services described by per-module manager classes. onLoad
 * collects provider metadata from each configured module and groups it into registries on a path
 * tree, using each service type's declared path. It then walks the tree, creating instances,
 * injecting their dependencies and calling their onLoad hooks. onStart and onUnLoad walk the same
 * tree to run their hooks, so they only see instances recorded during load. Callers can get a
 * module's service holder directly, or as a lazy task that settles once loading ends.
 */
package com.dc.angry.dispatcher;

import android.text.TextUtils;

import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.api.service.manager.IServiceHolder;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.arch.node.Path;
import com.dc.angry.base.arch.node.TreeNode;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.dispatcher.service.ServiceRegistry;
import com.dc.angry.dispatcher.service.ServiceHolder;
import com.dc.angry.utils.log.Agl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

class ServiceDispatcher implements IDispatcherService {

    private IConfigManager configManager;

    /**
     * Maps a service type to the tree path of its registry. Every module's manager adds to it, so
     * a type defined by several modules keeps the last path read.
     */
    private Map<Type, String> serviceDefines =
        new HashMap<>();

    /**
     * Root of the registry tree at the empty path; services whose type has no declared path land
     * here.
     */
    private TreeNode<ServiceRegistry> rootNode = new TreeNode<>(null, new Path(""));

    //避免一个实例被多次调用 onload onstart的情况
    private Set<String> filteredClassNames = new HashSet<>();

    /**
     * Lazy requests keyed by module path, each list holding every await asked for that path until
     * findServiceMgrByLazy settles them.
     */
    private Map<String, List<IAwait<IServiceHolder>>> pendingLazyTasks  = new HashMap<>();

    /**
     * Set once loadGroupTree has populated the registries; later lazy requests are settled at once.
     */
    private volatile boolean loaded;

    @Override
    public IServiceHolder getServiceMgr(String module) {
        return rootNode.find(new Path(module)).value.getServiceHolder();
    }

    @Override
    public IServiceHolder getServiceMgr() {
        return getServiceMgr("");
    }

    @Override
    public ITask<IServiceHolder> getServiceMgrByLazy() {
        return getServiceMgrByLazy("");
    }

    @Override
    public ITask<IServiceHolder> getServiceMgrByLazy(String module) {
        // The await is stored here. It is completed with the holder, or failed, at the end of
        // loadGroupTree, or at once when loading has already ended.
        return Tasker.empty().<IServiceHolder>hookMap((src, task) -> {
            // Example: two calls for "pay" made before loading ends both go into one list. If
            // loading has already ended, the call settles the whole pending map at once.
            List<IAwait<IServiceHolder>> awaits = pendingLazyTasks.get(module);
            if (awaits == null) {
                awaits = new ArrayList<>();
                awaits.add(task);
                pendingLazyTasks.put(module, awaits);
            } else {
                awaits.add(task);
            }
            if (loaded) {
                findServiceMgrByLazy();
            }
        }).toTask();
    }

    void onLoad(IConfigManager configManager) {
        this.configManager = configManager;
        List<ServiceProviderMetadata> schedules = new ArrayList<>();
        // All modules are read before any instance is built, so every registry node exists before
        // injection looks one up.
        Set<String> modules = configManager.moduleSet();
        for (String module : modules) {
            initGroupTree(module, schedules);
        }
        loadGroupTree(schedules);
    }

    private void initGroupTree(String module, List<ServiceProviderMetadata> schedules) {
        try {
            Class<?> cls;
            try {
                // The manager is found by name; for example, module "core" reads class
                // com.dc.angry.gen.GenManager$core. A module without one is logged and skipped.
                cls = Class.forName("com.dc.angry.gen.GenManager$" + module);
            } catch (ClassNotFoundException e) {
                Agl.d("ClassNotFound: " + e.getMessage());
                return;
            }
            IGenManager genManager = (IGenManager) cls.newInstance();
            Map<Type, String> serviceDefines = genManager.getServiceDefines();
            for (Map.Entry<Type, String> entry: serviceDefines.entrySet()) {
                this.serviceDefines.put(entry.getKey(), entry.getValue());
            }
            IGenProvider[] providers = genManager.getServiceProviders();
            for (IGenProvider provider: providers) {
                Collections.addAll(schedules, provider.init());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadGroupTree(List<ServiceProviderMetadata> schedules) {
        filteredClassNames.clear();
        for (ServiceProviderMetadata schedule: schedules) {
            // A type with no declared path, or an empty one, goes to the root registry.
            String path = serviceDefines.get(schedule.serviceType);
            if (TextUtils.isEmpty(path)) {
                path = "";
            }
            TreeNode<ServiceRegistry> node = rootNode.find(new Path(path));
            // The first schedule for a path creates its registry, and later ones are appended to
            // it. Each entry pairs an empty instance list with its schedule.
            if (node == null || node.value == null) {
                rootNode.put(new Path(path), new ServiceRegistry() {{
                    getServices().add(new Tuple2<>(new ArrayList<>(), schedule));
                }});
            } else {
                node.value.getServices().add(new Tuple2<>(new ArrayList<>(), schedule));
            }
        }

        // Builds the instances for one node's schedules and records each result, null included, in
        // the schedule's list for the start and unload walks. The return value reports whether the
        // node has children.
        Func1<Boolean, TreeNode<ServiceRegistry>> load = node -> {
            ServiceRegistry serviceRegistry = node.value;
            if (serviceRegistry != null) {
                for (Tuple2<List<Object>, ServiceProviderMetadata> service: serviceRegistry.getServices()) {
                    List<Object> singles = service.item1;
                    singles.add(loadServiceProviderSingle(service.item2, serviceRegistry.getServiceHolder()));
                }
            }
            return node.children.size() != 0;
        };

        load.call(rootNode);
        TreeNode.doBreadthFirst2(rootNode, load);

        // loaded is set before settling, so a lazy request arriving afterwards settles itself
        // instead of waiting.
        loaded = true;
        findServiceMgrByLazy();

        filteredClassNames.clear();
    }

    private void findServiceMgrByLazy() {
        // Iterates a copy of the entries so that settled modules can be removed from the map
        // inside the loop.
        for (Map.Entry<String, List<IAwait<IServiceHolder>>> entry : new HashSet<>(pendingLazyTasks.entrySet())) {
            TreeNode<ServiceRegistry> registryNode = rootNode.find(new Path(entry.getKey()));
            if (registryNode != null && registryNode.value != null && entry.getValue() != null) {
                for (IAwait<IServiceHolder> task : entry.getValue()) {
                    task.onSuccess(registryNode.value.getServiceHolder());
                }
                pendingLazyTasks.remove(entry.getKey());
            }
        }
        // Whatever remains has no registry at its path, so each of its awaits fails. The map is
        // then emptied, so a request is settled only once.
        for (Map.Entry<String, List<IAwait<IServiceHolder>>> entry : pendingLazyTasks.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (IAwait<IServiceHolder> task : entry.getValue()) {
                task.onError(new RuntimeException("service manager not found!!"));
            }
        }
        pendingLazyTasks.clear();
    }

    private Object loadServiceProviderSingle(ServiceProviderMetadata schedule, IServiceHolder serviceHolder) {
        AtomicReference<Object> instance = new AtomicReference<>();
        // For any other initial type no instance is created here, and the returned value stays
        // null; its hooks are skipped.
        if (schedule.initialType == InitialType.JUST) {
            instance.set(schedule.serviceGetter.call());
            // Registration is keyed by service type and extra, for example ILoginService with
            // "device".
            serviceHolder.register(schedule.serviceType, schedule.extra, schedule.serviceGetter.call());
        }
        for (ServiceFindingMetadata finding : schedule.serviceFindings) {
            TreeNode<ServiceRegistry> node = rootNode.find(new Path(finding.path));
            if (node != null && node.value != null) {
                ServiceHolder mgr = node.value.getServiceHolder();
                // A dependency on the dispatcher itself is injected directly with this object. Any
                // other dependency is resolved through the holder at the finding's path and
                // injected when its task delivers the service.
                if (finding.cls == IDispatcherService.class) {
                    finding.setter.call(instance.get()).call(this);
                } else {
                    Tasker.from(mgr.findWithTask(finding.cls, finding.extra))
                        .await(found -> finding.setter.call(instance.get()).call(found));
                }
            } else {
                // There is no registry at the finding's path, so this dependency is left unset.
                Agl.w("尚未初始化: " + finding.path);
            }
        }
        Object value = instance.get();
        if (schedule.onLoadAction != null) {
            // The onLoad hook runs only for the first instance of each class in this load pass;
            // for example, two schedules that both produce DeviceLogin instances give one onLoad
            // call.
            if (filterAction(value)) {
                schedule.onLoadAction.call(value, configManager);
            }
        }

        return value;
    }

    void onStart() {
        filteredClassNames.clear();
        // Runs each recorded instance's start hook once per class, on the root registry first and
        // then over the tree breadth-first. Clearing the filter before and after keeps the load
        // pass from suppressing these calls.
        Action1<ServiceRegistry> start = serviceRegistry -> {
            for (Tuple2<List<Object>, ServiceProviderMetadata> service: serviceRegistry.getServices()) {
                Action1 onStartAction = service.item2.onStartAction;
                if (onStartAction == null) {
                    continue;
                }
                for (Object value: service.item1) {
                    if (filterAction(value)) {
                        onStartAction.call(value);
                    }
                }
            }
        };
        start.call(rootNode.value);
        TreeNode.doBreadthFirst(rootNode, start);
        filteredClassNames.clear();
    }

    void onUnLoad() {
        filteredClassNames.clear();
        // Mirrors onStart, with the unload hooks and the same once-per-class filter.
        Action1<ServiceRegistry> end = serviceRegistry -> {
            for (Tuple2<List<Object>, ServiceProviderMetadata> service: serviceRegistry.getServices()) {
                Action1 onUnloadAction = service.item2.onUnloadAction;
                if (onUnloadAction == null) {
                    continue;
                }
                for (Object value: service.item1) {
                    if (filterAction(value)) {
                        onUnloadAction.call(value);
                    }
                }
            }
        };
        end.call(rootNode.value);
        TreeNode.doBreadthFirst(rootNode, end);
        filteredClassNames.clear();
    }

    /**
     * True only the first time a canonical name is seen since the last clear. Anonymous and local
     * classes have a null canonical name, so they all share one entry. A schedule that made no
     * instance (null) has nothing to run a hook on.
     */
    private boolean filterAction(Object instance) {
        if (instance == null) {
            return false;
        }
        String name = instance.getClass().getCanonicalName();
        if (!filteredClassNames.contains(name)) {
            filteredClassNames.add(name);
            return true;
        } else {
            return false;
        }
    }
}
