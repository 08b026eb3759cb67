/*
 * String values the SDK keeps across restarts, in the SharedPreferences of the context given to
 * SdkHolder. A missing key reads as "".
 */
package bm;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellanex.sdk.SdkHolder;

public final class KeyValueCache {
    private static final KeyValueCache INSTANCE = new KeyValueCache();

    private KeyValueCache() {
    }

    public static KeyValueCache getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return SdkHolder.getInstance().getContext().getSharedPreferences("key_value_cache", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs().getString(key, "");
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
