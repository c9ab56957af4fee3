package com.dc.angry.inner.service.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.log.Agl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the SDK's error messages in the engine's language. The messages of every language live in
 * the asset angry_error_messages.json as {"language": {"code": "message", ...}, ...}.
 */
@ServiceProvider(IErrorMsgHelper.class)
public class ErrorMessageHelperImpl implements IErrorMsgHelper {
    private static final String ASSET_NAME = "angry_error_messages.json";
    private static final String DEFAULT_LANGUAGE = "en";

    @FindService
    IAndroidService androidService;

    private volatile Map<Integer, String> messages = new HashMap<>();

    /**
     * Replaces the kept messages with those of language. A language the asset lacks falls back to
     * its base language ("fr-ca" to "fr"), then to "en".
     */
    @Override
    public void load(String language) {
        JSONObject all = readAsset();
        if (all == null) {
            return;
        }
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        JSONObject table = all.getJSONObject(lang);
        if (table == null && lang.contains("-")) {
            table = all.getJSONObject(lang.substring(0, lang.indexOf('-')));
        }
        if (table == null) {
            table = all.getJSONObject(DEFAULT_LANGUAGE);
        }
        Map<Integer, String> loaded = new HashMap<>();
        if (table != null) {
            for (String code : table.keySet()) {
                loaded.put(Integer.valueOf(code), table.getString(code));
            }
        }
        messages = loaded;
    }

    /**
     * The message for an error code in the last loaded language, or null when there is none.
     */
    public String getMessage(int code) {
        return messages.get(code);
    }

    private JSONObject readAsset() {
        try (InputStream in = androidService.getContext().getAssets().open(ASSET_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Agl.e("read error messages failed: %s", e);
            return null;
        }
    }
}
