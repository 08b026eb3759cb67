/*
 * Extra headers the host app wants on the SDK's WebSocket requests (null for none).
 */
package bm;

import java.util.Map;

public final class CommonHeaders {
    public static Map<String, String> headers;

    private CommonHeaders() {
    }
}
