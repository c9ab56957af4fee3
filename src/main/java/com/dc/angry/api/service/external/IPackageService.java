package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.task.ITask;

import java.util.List;

/**
 * The SDK package: initialisation, the package's config (retail id, app key, languages) and the
 * services it holds.
 */
public interface IPackageService {

    /**
     * Connects the default gateway and migrates the legacy data found under data (a path); fails
     * with PACKAGE_INIT_FAILED, carrying the migration's code and info when that failed.
     */
    ITask<AngryVoid> initializeSDK(String data);

    boolean isInitialized();

    /**
     * The extras of the loaded ILoginService providers ("device", "google", ...).
     */
    List<String> getLoginServiceProviders();

    /**
     * The extras of the providers of the service named as in ExternalApiMapper ("PayService");
     * empty for an unknown name.
     */
    List<String> getServiceProviders(String serviceName);

    List<String> getShareServiceProviders();

    List<String> getPayServiceProviders();

    Boolean isDcAccountAvailable();

    /**
     * The gateway's answer to approute GetClientRetailInfo.
     */
    ITask<String> getVersionInfo();

    Boolean isServiceExists(String serviceName, String classImp);

    /**
     * Keeps the engine's language across restarts; an empty one is ignored.
     */
    void setEngineLanguage(String language);

    String getEngineLanguage();

    void setGDPRPermission(Boolean gdprPermitted);

    Boolean isGDPREnabled();

    ITask<List<String>> getPackageLanguageList();

    String getRetailId();

    String getAppKey();

    boolean provideExitUI();

    String getRecommendedLanguage();

    class PackageEx extends ServiceEx {
        public PackageEx(PackageExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), factory.code, pluginCode, info, cause);
        }
    }

    /**
     * PACKAGE_INIT_FAILED carries the migration's code (e.g. 953) and info when the migration
     * failed.
     */
    enum PackageExFactory implements ServiceExFactory<PackageEx> {
        PACKAGE_INIT_FAILED(100001);

        final int code;

        PackageExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public PackageEx create(Throwable cause, Integer pluginCode, String info) {
            return new PackageEx(this, cause, pluginCode, info);
        }
    }
}
