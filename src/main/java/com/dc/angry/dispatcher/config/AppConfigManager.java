/*
 * Parses the JSON asset once, in the constructor, into a fastjson JSONObject that is kept for the
 * object's life. read binds a named top-level section to a class, and moduleSet lists the
 * "modules" array. If the asset is missing or cannot be read, construction fails with
 * IllegalStateException rather than leaving an empty config.
 */
package com.dc.angry.dispatcher.config;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.config.IConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The config of the app, read once from the asset angry_config.json:
 * {"modules": ["api", "inner", ...], "<config name>": {...section...}, ...}.
 */
public class AppConfigManager implements IConfigManager {

    public static final String CONFIG_ASSET = "angry_config.json";

    private final JSONObject config;

    public AppConfigManager(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            // The whole asset is gathered in 4096-byte chunks before decoding, so a multi-byte
            // UTF-8 character split across two reads stays whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            config = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read asset " + CONFIG_ASSET, e);
        }
    }

    @Override
    public <T> T read(String name, Class<T> cls) {
        return config.getObject(name, cls);
    }

    /**
     * The "modules" list in its order, without repeats; empty when the config has none.
     */
    @Override
    public Set<String> moduleSet() {
        Set<String> modules = new LinkedHashSet<>();
        JSONArray array = config.getJSONArray("modules");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // Entries keep the position where they first appear and later repeats are dropped,
                // so ["api", "inner", "api"] gives [api, inner].
                modules.add(array.getString(i));
            }
        }
        // A new set is built on each call, and callers get a read-only view of it.
        return Collections.unmodifiableSet(modules);
    }
}
