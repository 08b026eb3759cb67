/*
 * JavaScript bridge between an H5 page and the app, carried as BridgeMessage JSON. The page calls
 * window.NvBridge.postMessage(json); a request is handed on the main thread to the handler
 * registered for its method, which answers through respond with the request's callbackId. Answers
 * go back by calling window.onNativeMessage(message) in the page. A request for a method with no
 * handler is answered with code 404.
 */
package bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import bm.Logger;

import com.google.gson.Gson;
import com.pellanex.sdk.jsbridge.model.BridgeMessage;
import com.pellanex.sdk.jsbridge.model.BridgeMeta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeController {
    public static final String JS_INTERFACE_NAME = "NvBridge";
    private static final String TAG = "BridgeController";

    public interface RequestHandler {
        void onRequest(BridgeMessage request, BridgeController controller);
    }

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();

    BridgeController(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
    }

    public void registerHandler(String method, RequestHandler handler) {
        handlers.put(method, handler);
    }

    // Called by the page on the WebView's JavaBridge thread; handling moves to the main thread.
    @JavascriptInterface
    public void postMessage(String json) {
        BridgeMessage message;
        try {
            message = gson.fromJson(json, BridgeMessage.class);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "bad message from page: " + e.getMessage());
            return;
        }
        if (message == null || !BridgeMessage.TYPE_REQUEST.equals(message.getType())) {
            return;
        }
        mainHandler.post(() -> {
            RequestHandler handler = handlers.get(message.getMethod());
            if (handler != null) {
                handler.onRequest(message, this);
            } else {
                respond(message, 404, "no handler for " + message.getMethod(), null);
            }
        });
    }

    public void respond(BridgeMessage request, int code, String msg, Object data) {
        BridgeMessage response = new BridgeMessage();
        response.setVersion(BridgeMessage.PROTOCOL_VERSION);
        response.setType(BridgeMessage.TYPE_RESPONSE);
        response.setCallbackId(request.getCallbackId());
        BridgeMeta requestMeta = request.getMeta();
        response.setMeta(new BridgeMeta(requestMeta != null ? requestMeta.getPageId() : null,
                System.currentTimeMillis(), BridgeMessage.CLIENT_NAME));
        response.setCode(code);
        response.setMessage(msg);
        response.setData(data);
        String script = "window.onNativeMessage && window.onNativeMessage(" + gson.toJson(response) + ")";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }
}
