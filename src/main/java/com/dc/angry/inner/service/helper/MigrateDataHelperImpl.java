/*
 * Moves data left by an older SDK into current storage once. The sources are device id and event
 * counters in SharedPreferences, an encrypted login file under the given path, and events held in
 * a local table. migrateCache chains the steps so each starts only after the previous one
 * succeeded: copy local prefs, log in with the legacy account through the user center, report
 * stored events to the monitor and clear the table, then set the "isMigrated" flag. Any failure
 * stops the chain before the flag is written, so the whole migration runs again on the next call.
 * Pref keys already moved were removed from the old files, so they are not copied twice. A missing
 * legacy account is the single failure treated as success.
 */
package com.dc.angry.inner.service.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.ex.IBusinessException;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 迁移旧版本的缓存、登录信息和事件数据,
 * 通过success或者error告知数据迁移结果
 */
@ServiceProvider(IMigrateDataHelper.class)
public class MigrateDataHelperImpl implements IMigrateDataHelper {
    /**
     * Once this flag is true in PreferManager, migrateCache returns 1 at once without touching any
     * file or table.
     */
    private final static String MIGRATED_FLAG_KEY = "isMigrated";  //记录是否已经迁移过
    private final static String LEGACY_FILE_NAME = "longe9.json"; //老的文件名称
    private final static String DEVICE_PREFS_NAME = "DCDeviceId"; //原deviceid存储的文件名称
    private final static String MONITOR_PREFS_NAME = "ADMonitor"; //原事件存储的文件名
    private final static String KEY_DEVICE_ID = "deviceId";
    private final static String KEY_DEVICE_TYPE = "deviceType";
    /**
     * This and IS_ACTIVITY_TIMESTAMP are used as key prefixes, not whole keys: every key starting
     * with either is moved.
     */
    private final static String KEY_ACTIVITY_PREFIX = "isactivity"; // 原来的前缀
    private final static String IS_ACTIVITY_TIMESTAMP = "timeStamp";
    /**
     * These two keys are lifted out of each stored event and sent beside its data instead of
     * inside it.
     */
    private static final String KEY_IS_REPEAT = "isRepeat";
    private static final String KEY_ROLE_ID = "role_id";

    @FindService
    IDeviceService deviceService;
    @FindService
    ILoginHelper loginHelper;
    @FindService(extra = "dianchu")
    IMonitorService monitorService;
    @FindService
    IErrorMsgHelper errorMsgHelper;
    @FindService
    IEventDaoHelper eventDaoHelper;
    @FindService
    IAndroidService mAndroidService;

    /*
     * 步骤如下
     * 1.将本地缓存信息迁移到新的存储
     * 2.登录
     * 3.将缓存的事件提交到监控
     * 4.删除表中信息
     * 5.完成
     * */
    @Override
    public ITask<Integer> migrateCache(String path) {
        if (PreferManager.get(MIGRATED_FLAG_KEY, false)) {
            return Tasker.success(1);
        }

        // path passes through copyLocalPrefs unchanged into migrateLegacyLogin. The Integer from
        // deleteLegacyFile then starts event reporting, and markMigrated runs last, only when all
        // earlier steps succeeded.
        return Tasker.just(path)
                .taskMap(this::migrateLocalCaches)
                .taskMap(this::migrateLegacyLogin)
                .taskMap(this::reportAndClearEvents)
                .map(MigrateDataHelperImpl::markMigrated)
                .toTask();
    }

    /**
     * 上报缓存的事件并清空事件表
     */
    private ITask<Integer> reportAndClearEvents(Integer i) {
        // The incoming value is ignored; the result comes from reportStoredEvents.
        return reportStoredEvents();
    }

    private static Integer markMigrated(Integer i) {
        // Written only after event reporting has completed, so a run that fails earlier leaves the
        // flag false and is retried.
        PreferManager.set(MIGRATED_FLAG_KEY, true);

        return i;
    }

    private ITask<String> migrateLocalCaches(String path) {
        return Tasker.empty()
                .<String>hookMap((o, await) -> {
                    copyLocalPrefs(path, o, await);
                })
                .toTask();
    }

    /**
     * Finishes with await.onSuccess(sdCardPath) so the path reaches the login step; this method
     * itself never reports an error.
     */
    private void copyLocalPrefs(String sdCardPath, Object object, IAwait await) {
        //device 文件拷贝
        SharedPreferences prefs = mAndroidService.getContext().getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Device id and type are moved together only if a device id is stored; a missing type
            // is passed as "". Both keys are then removed from the old file so a rerun does not
            // copy them again.
            if (prefs.contains(KEY_DEVICE_ID)) {
                DeviceUtil.cacheDeviceId(prefs.getString(KEY_DEVICE_ID, ""), prefs.getString(KEY_DEVICE_TYPE, ""));
                prefs.edit().remove(KEY_DEVICE_ID).apply();
                prefs.edit().remove(KEY_DEVICE_TYPE).apply();
            }
        }

        //事件 文件拷贝
        prefs = mAndroidService.getContext().getSharedPreferences(MONITOR_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            Map<String, ?> map = prefs.getAll();
            // Matching keys keep their names and values in the events store; keys with neither
            // prefix are left in the old file.
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.startsWith(KEY_ACTIVITY_PREFIX)) {
                    PreferManager.useEvents().set(entry.getKey(), entry.getValue());
                    prefs.edit().remove(key).apply();
                }
                if (key != null && key.startsWith(IS_ACTIVITY_TIMESTAMP)) {
                    PreferManager.useEvents().set(entry.getKey(), entry.getValue());
                    prefs.edit().remove(key).apply();
                }
            }
        }
        await.onSuccess(sdCardPath);
    }


    //登录
    private ITask<Integer> migrateLegacyLogin(String path) {
        // The error handler sits before the delete step. The legacy file is therefore deleted
        // after a successful login and also when no account was found, but stays when reading,
        // decrypting or logging in fails.
        return Tasker.empty()
                // 1.读取文件内容
                .<ISocialService.UidAndToken>hookMap((o, await) -> {
                    readLegacyLoginFile(path, o, await);
                })
                // 2.第三方登录
                .taskMap(this::socialLogin)
                // 无迁移登录文件时视为正常
                .doOnError(MigrateDataHelperImpl::toleratedMigrateError)
                // 3.删除文件
                .map(information -> deleteLegacyFile(path, information))
                .toTask();
    }

    private void readLegacyLoginFile(String path, Object o, IAwait await) {
        File oldLoginFile = new File(path, LEGACY_FILE_NAME);
        if (oldLoginFile.exists()) {
            // The whole file is read into one buffer sized from its length.
            byte[] buffer = new byte[(int) oldLoginFile.length()];
            try (FileInputStream inputStream = new FileInputStream(oldLoginFile)) {
                inputStream.read(buffer);
            } catch (IOException e) {
                // Read and decrypt failures end with codes 952 and 953 respectively. Neither is
                // the missing-account case, so both abort the migration.
                await.onError(new MigrateDataException(952,
                        "\u8bfb\u53d6long9.json\u6587\u4ef6\u51fa\u73b0\u5f02\u5e38"));
                return;
            }

            String fileContent = new String(buffer, Charset.defaultCharset());
            String decryptStr = null;
            try {
                decryptStr = decryptLegacyData(fileContent);
            } catch (Exception e) {
                //迁移解密失败
                await.onError(new MigrateDataException(953,
                        "\u89e3\u5bc6long9.json\u6587\u4ef6\u51fa\u73b0\u5f02\u5e38"));
                return;
            }
            Agl.d("MigrateDataHelper migrateLoginInfo decrypted");

            JSONObject jsonObject = JSONObject.parseObject(decryptStr);
            if (jsonObject != null) {
                // Counters whose key starts with "event" are copied as ints before the account
                // check below, so they are kept even when the file holds no account.
                for (String key : jsonObject.keySet()) {
                    if (key.startsWith("event")) {
                        PreferManager.useEvents().set(key, jsonObject.getIntValue(key));
                    }
                }

                String uid = jsonObject.getString("thirdUid");
                String loginType = jsonObject.getString("loginPlatform");
                // Both the third-party uid and the login platform are needed. If either is empty,
                // only the counters are kept and the flow treats it as a missing account.
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(loginType)) {
                    //没有登录信息,只有事件的统计
                    await.onError(new MissingLegacyLoginException());
                } else {
                    await.onSuccess(new ISocialService.UidAndToken(loginType, uid, null));
                }
            } else {
                await.onError(new MissingLegacyLoginException());
            }
        } else {
            //无迁移登录文件,只有事件的统计
            await.onError(new MissingLegacyLoginException());
        }
    }

    // 无老账号数据，属于正常情况，不属于业务异常，变异常为正常
    private static ITask<String> toleratedMigrateError(Throwable throwable) {
        // The task is a lambda taking the await, so the decision in handleMigrateError is made
        // when the task runs.
        return (await) -> handleMigrateError(throwable, await);
    }

    // 无老账号数据，属于正常情况，不属于业务异常，变异常为正常
    private static void handleMigrateError(Throwable throwable, IAwait await) {
        // A missing account becomes success with an empty string, letting deleteLegacyFile run.
        // Any other error is passed on and stops migrateCache before the flag is set.
        if (throwable instanceof MissingLegacyLoginException) { // 无迁移登录账号的情况
            await.onSuccess("");
        } else {  // 不能忽略的业务异常彻底终止当前的登录流程
            await.onError(throwable);
        }
    }

    // 删除旧的登录文件
    private static Integer deleteLegacyFile(String path, String information) {
        File oldLoginFile = new File(path, LEGACY_FILE_NAME);
        if (oldLoginFile.exists()) {
            // The result of delete is not checked. The 1 returned feeds reportAndClearEvents.
            oldLoginFile.delete();
        }
        return 1;
    }

    // 第三方平台登录
    private ITask<String> socialLogin(ISocialService.UidAndToken info) {
        // Goes through the login helper's requestUCenter, so a successful reply also stores the
        // refresh token, session token and login type as a normal login would.
        return Tasker.just(() -> buildSocialLoginParams(info))
                .taskMap(loginHelper::requestUCenter)
                .map(i -> extractPlatform(info, i))
                .toTask();
    }

    // 使用第三方平台账号构建参数 UCenter参数
    private JSONObject buildSocialLoginParams(ISocialService.UidAndToken socialInfo) {
        JSONObject params = new JSONObject();
        // Actionid(迁移使用10010)
        params.put("ActionId", 10010);

        // 设备唯一标识
        params.put("DeviceId", deviceService.getEngineDeviceId());
        // DC设备Id
        params.put("DcDeviceId", deviceService.getDcDeviceId());
        // 设备型号
        params.put("DeviceType", deviceService.getDeviceType());
        // 设备
        params.put("DeviceOs", deviceService.getDeviceOs());

        // 第三方平台类型
        params.put("UidType", socialInfo.platform);
        // 第三方Uid
        params.put("ThirdUid", socialInfo.uid);
        // 第三方平台Token
        params.put("SocialToken", socialInfo.token);
        // 附加参数
        params.put("Attach", socialInfo.extra);
        params.put("loginType", socialInfo.platform);
        return params;
    }

    // 返回平台信息
    private static String extractPlatform(ISocialService.UidAndToken socialInfo, String userCenterInfo) {
        // The user-center reply is discarded; only the platform name is passed on.
        return socialInfo.platform;
    }


    //缓存事件 上报监控
    private ITask<Integer> reportStoredEvents() {
        // The table is deleted only after reportEventsToMonitor completes, so every row has been
        // handed to doMonitor before it is cleared.
        return Tasker.empty()
                .<Integer>hookMap((o, await) -> {
                    reportEventsToMonitor(o, await);
                })
                .map(i -> deleteEventTable(i))
                .toTask();
    }

    private void reportEventsToMonitor(Object o, IAwait await) {
        List<IEventDaoHelper.EventInfo> dataList = eventDaoHelper.getAllData();
        // A null list reports nothing but still completes with 1.
        if (dataList != null) {
            for (IEventDaoHelper.EventInfo eventInfo : dataList) {
                JSONObject custom = new JSONObject();
                // Example: jsonStr {"isRepeat":true,"role_id":"r1","lv":3} yields custom
                // {"isRepeat":true,"role_id":"r1","data":{"lv":3}}. When jsonStr does not parse to
                // an object, both keys are skipped and "data" is null.
                JSONObject eventJson = JSON.parseObject(eventInfo.jsonStr);
                if (eventJson != null && eventJson.containsKey(KEY_IS_REPEAT)) {
                    custom.put(KEY_IS_REPEAT, eventJson.getBooleanValue(KEY_IS_REPEAT));
                    eventJson.remove(KEY_IS_REPEAT);
                }
                if (eventJson != null && eventJson.containsKey(KEY_ROLE_ID)) {
                    custom.put(KEY_ROLE_ID, eventJson.getString(KEY_ROLE_ID));
                    eventJson.remove(KEY_ROLE_ID);
                }
                custom.put("data",eventJson);
                monitorService.doMonitor(eventInfo.eventName, eventInfo.eventId, custom);
            }
        }
        await.onSuccess(1);
    }

    private Integer deleteEventTable(Integer i) {
        eventDaoHelper.deleteTable();
        return i;
    }

    //解密
    private String decryptLegacyData(String data) throws Exception {
        // Empty input returns "" without using the cipher. Otherwise the Base64 text is decoded
        // and decrypted with AES/CBC/PKCS5Padding, using a fixed key and IV built from the
        // default-charset bytes of the two literals. A mismatch or corrupt data makes doFinal
        // throw, which readLegacyLoginFile reports as code 953.
        String decryptedString = "";
        if (!TextUtils.isEmpty(data)) {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec("AES_KEY_PLACEHLD".getBytes(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec("kXwL7X2+fgM=wuMd".getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            bytes = cipher.doFinal(bytes);
            decryptedString = new String(bytes, Charset.defaultCharset());
        }
        return decryptedString;

    }

    //丢失登录文件的异常
    private class MissingLegacyLoginException extends Throwable implements IBusinessException {
    }

}
