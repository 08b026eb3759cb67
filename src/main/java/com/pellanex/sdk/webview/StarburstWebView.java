/*
 * Android WebView subclass that, while being constructed, enables JavaScript, DOM storage, file
 * access and compatibility-mode mixed content. It then passes itself to BridgeControllerFactory
 * and keeps the returned controller in a public final field, which can be read directly or through
 * the getter.
 */
package com.pellanex.sdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import bridge.BridgeController;
import bridge.BridgeControllerFactory;

@SuppressLint("SetJavaScriptEnabled")
public class StarburstWebView extends WebView {

    /**
     * This initializer runs in each constructor right after the WebView super constructor returns,
     * so settings and bridge exist before the caller gets the view.
     */
    public final BridgeController bridgeController = createBridgeController();

    public StarburstWebView(Context context) {
        super(context);
    }

    public StarburstWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarburstWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Configures the web settings and attaches the JavaScript bridge to this view.
    public final BridgeController createBridgeController() {

        // The settings are changed before the factory runs, so the bridge is built against a view
        // that already has JavaScript on.
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        return BridgeControllerFactory.create(this);
    }

    public BridgeController getBridgeController() {
        return this.bridgeController;
    }
}
