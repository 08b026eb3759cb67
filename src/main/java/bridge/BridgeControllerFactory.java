/*
 * Creates the bridge controller of a web view; the controller attaches itself to the view as its
 * JavaScript interface.
 */
package bridge;

import android.webkit.WebView;

public final class BridgeControllerFactory {
    private BridgeControllerFactory() {
    }

    public static BridgeController create(WebView webView) {
        return new BridgeController(webView);
    }
}
