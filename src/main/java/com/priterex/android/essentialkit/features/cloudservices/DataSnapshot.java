package com.priterex.android.essentialkit.features.cloudservices;

import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key-value store, with its tag and version code kept as meta keys inside data, so that
 * they travel with the copy sent to the cloud.
 */
public class DataSnapshot {

    private static final String TAG_KEY = "__cloud_services_tag";
    private static final String VERSION_CODE_KEY = "__cloud_services_version_code";

    public final JSONObject data;

    public DataSnapshot(JSONObject data) {
        this.data = data;
    }

    /** No bytes make a new, empty store. */
    public DataSnapshot(byte[] bytes) throws JSONException {
        this(bytes == null || bytes.length == 0 ? new JSONObject()
                : new JSONObject(new String(bytes, StringUtil.CHAR_SET)));
    }

    /** 0 when the store has no tag. */
    public long getTag() {
        return data.optLong(TAG_KEY);
    }

    public void setTag(long tag) {
        putMeta(TAG_KEY, tag);
    }

    public void setVersionCode(int versionCode) {
        putMeta(VERSION_CODE_KEY, versionCode);
    }

    public static void removeMetaKeys(List<String> keys) {
        keys.remove(TAG_KEY);
        keys.remove(VERSION_CODE_KEY);
    }

    private void putMeta(String key, long value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
