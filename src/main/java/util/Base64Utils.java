/*
 * Base64 text of binary data, on one line (no wraps), as the websocket JSON messages carry it.
 */
package util;

import android.util.Base64;

public final class Base64Utils {
    private Base64Utils() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
