/*
 * Streams speech recognition over a WebSocket session. start builds a JSON "start" request from
 * its arguments and the static TTS settings; data wraps audio chunks in Base64 "data" messages;
 * stop sends a "stop" message. All three go through send, which writes directly when the socket is
 * open. Otherwise send queues the message under mLock and, if there is no socket, fetches auth
 * info and opens one; onOpen then flushes the queue. Replies are parsed on a single-thread
 * executor and passed to the callback, while a main-looper handler runs the delayed reconnect and
 * end-timeout tasks.
 */
package com.pellanex.sdk.core.asr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import util.Base64Utils;
import bm.CommonHeaders;
import bm.JsonUtils;
import bm.Logger;
import util.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.ErrorLogger;
import com.pellanex.sdk.SdkHolder;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.feature.TcFeatureManager;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.resp.AuthInfoRes;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The shared instance from getInstance and those from createNewInstance each own their socket,
 * queue and handler, but the static settings below are shared by all of them.
 */
public class AsrWsRequest {
    private static final String TAG = "AsrWsRequest";
    private static AsrWsRequest defaultInstance = null;
    /**
     * These static settings are read only when start builds a request, so changing them affects
     * the next session of every instance, not the one already running.
     */
    public static int ttsSampleRate = 16000;
    public static float ttsSpeed = 1.0f;
    public static boolean enableSpeakerSeparate = false;
    private final Gson mGson;

    /**
     * Message codes for the handler: one ends a stopped session after the server goes quiet, the
     * other replays the start request after the connection drops.
     */
    private final int MSG_END_TIMEOUT = 101;
    private final int MSG_RECONNECT = 102;

    public static AsrWsRequest createNewInstance() {
        return new AsrWsRequest();
    }

    /**
     * A single thread delivers parsed replies to the callback in the order they arrived.
     */
    final ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();
    private OkHttpClient client;
    WebSocket ws;
    IWsAsrCallback mCallback;
    final Handler handler;
    /**
     * stop is set by stop() and cleared once the session ends; start is true from start() until
     * stop(), a close or failure seen after stop, or a failed auth load.
     */
    boolean stop;
    boolean start;
    /**
     * isOpen becomes true in onOpen and false on closing, closed or failure; send uses it to
     * choose between writing directly and queueing.
     */
    boolean isOpen;
    /**
     * Holds the last error reported from onFailure (30004 or 30005), or -1; it keeps the
     * network-unavailable error from repeating and is reset to -1 on each close.
     */
    int errorCode = -1;
    /**
     * Kept so MSG_RECONNECT can resend the same start request on a new socket.
     */
    private String startJson;

    AuthInfoRes myAuthInfoRes;
    /**
     * True while auth info is being fetched for a new socket, so only one fetch (and one socket)
     * is under way at a time.
     */
    volatile boolean authLoading;
    final Object mLock;
    /**
     * Guarded by mLock; it only ever holds a pending start request followed by the messages sent
     * after it.
     */
    final Queue<String> pendingMessages; // 未发送的消息缓存列表

    private AsrWsRequest() {
        ws = null;
        mGson = new Gson();
        isOpen = false;
        pendingMessages = new LinkedList<>();
        handler = new Handler(Looper.getMainLooper(), msg -> {
            switch (msg.what) {
                // This acts only if a socket still exists. onEnd is called before the callback is
                // dropped, so the listener hears the end exactly once from this path.
                case MSG_END_TIMEOUT:
                    try {
                        if (ws != null) {
                            if (mCallback != null) {
                                mCallback.onEnd();
                            }
                            stop = false;
                            start = false;
                            ws.close(1000, "close");
                            Logger.log("MSG_END_TIMEOUT close socket.");
                            ws = null;
                            mCallback = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;
                case MSG_RECONNECT:
                    DebugLogger.logAppended(new StringBuilder("MSG_RECONNECT--"), startJson, TAG);
                    // Clearing ws makes send queue the start request and fetch auth info, which
                    // opens a fresh socket.
                    ws = null;
                    if (!TextUtils.isEmpty(startJson)) {
                        send(startJson);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        });
        stop = false;
        start = false;
        reconnect = false;
        mLock = new Object();
        init();
    }

    /**
     * Returns "" when the text is not JSON or has no "type" field, because the resulting exception
     * is caught, so such messages are treated as non-start.
     */
    private String extractMessageType(String webSocketMessage) {
        try {
            JsonObject data = JsonUtils.fromJson(webSocketMessage, JsonObject.class);
            Logger.i(TAG, "extractMessageType--" + data.get("type").getAsString());
            return data.get("type").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Created on the first call and reused after that.
     */
    public static AsrWsRequest getInstance() {
        if (defaultInstance == null) {
            defaultInstance = new AsrWsRequest();
        }
        return defaultInstance;
    }

    public void init() {

    }


    /**
     * Does nothing until auth info has been loaded. The client is derived from the shared OkHttp
     * client with retry on connection failure. When CUSTOM_DOMAIN is set, it replaces the scheme
     * and host of the fixed URL, while the path stays the same.
     */
    private void initWs() {
        Logger.i(TAG, "initWs  " + myAuthInfoRes);
        if (myAuthInfoRes == null) {
            return;
        }

        OkHttpClient okHttpClient = OkHttpUtils.getInstance().getOkHttpClient();
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        builder.retryOnConnectionFailure(true);
        client = builder.build();
        String realUrl = "wss://ainf.tis.cn-beijing.volces.com/tis/ai/ws/audio/device/asr";
        if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
            realUrl = realUrl.replace("wss://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN);
        }
        Logger.i(TAG, "targetUrl ==> " + realUrl);
        Request.Builder requestBuilder = new Request.Builder().url(realUrl);
        requestBuilder
                .addHeader("appId", myAuthInfoRes.getAppId())
                .addHeader("token", myAuthInfoRes.getToken())
                .addHeader("productKey", myAuthInfoRes.getProductKey())
                .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", myAuthInfoRes.getBusinessSign())
                .addHeader("signMethod", "hmacsha256");

        // Common headers are added after the signed ones; addHeader appends, so a name that
        // already exists is sent twice rather than replaced.
        if (CommonHeaders.headers != null) {
            Logger.i(TAG, "addHeader ==> " + new Gson().toJson(CommonHeaders.headers));
            for (String key : CommonHeaders.headers.keySet()) {
                String value = CommonHeaders.headers.get(key);
                requestBuilder.addHeader(key, value);
                Logger.i(TAG, "addHeader ==> " + key + "==>" + value);
            }
        }

        Request request = requestBuilder.build();
        ws = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Logger.i(TAG, "Connected to the server ");
                isOpen = true;
                // A reconnect scheduled earlier is no longer needed once this connection is up.
                handler.removeMessages(MSG_RECONNECT);
                // 发送缓存中的消息
                synchronized (mLock) {
                    // Queued messages are sent in first-in, first-out order, so the start request
                    // goes out before any data queued after it.
                    while (!pendingMessages.isEmpty()) {
                        String pendingMessage = pendingMessages.poll();
                        Logger.i(TAG, "Send cached message: " + pendingMessage + " | " + webSocket.send(pendingMessage));
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Logger.i(TAG, "Received message: "+received1099+"  "+text);
                if (handler != null) {
                    // Before stop, every reply cancels the end timeout. After stop, every reply
                    // restarts it at 5 seconds, so the session ends 5 seconds after the last reply
                    // or 10 seconds after stop if none arrives.
                    handler.removeMessages(MSG_END_TIMEOUT);
                    if (stop) {
                        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 5000L);
                    }
                }
                receiveExecutor.execute(() -> {
                    try {
                        AsrRes asrRes = JsonUtils.fromJson(text, AsrRes.class);
                        if (null != asrRes) {
                            // A reply with code 1099 is passed on at most once per session; start
                            // resets the flag.
                            if (asrRes.getCode() == 1099) {
                                synchronized (AsrWsRequest.this) {
                                    if (received1099) {
                                        return; // 已经收到过该类型消息，忽略
                                    }
                                    received1099 = true;
                                }
                            }
                            // The callback is copied to a local first, so a clear on another
                            // thread between the check and the call cannot cause a null call.
                            IWsAsrCallback callback = mCallback;
                            if (callback != null) {
                                callback.onAsrResult(text);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e, new StringBuilder("onMessage handle error: "), TAG);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Logger.i(TAG, "onClosing..");
                isOpen = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                DebugLogger.logConcat("Connection closed: ", reason, TAG);
                isOpen = false;
                errorCode = -1;
                // A close during an active session either finishes it (onClose then onEnd) when
                // stop was requested, or schedules a reconnect after 3 seconds.
                if (start) {
                    if (stop) {
                        if (mCallback != null) {
                            mCallback.onClose();
                        }
                        start = false;
                        if (mCallback != null) {
                            mCallback.onEnd();
                        }
                    } else {
                        //自动重连
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (t != null) {
                    Logger.i(TAG, "Error connecting to the server: " + t);
                    // The failure and its response are handed to the auth manager, which may treat
                    // them as an authorization problem.
                    AuthInfoManager.handleUnauthorized(SdkHolder.getInstance().getContext(), myAuthInfoRes, t, response);
                } else {
                    Logger.i(TAG, "Error connecting to the server: " + "t = null");
                }
                isOpen = false;
                if (start) {
                    if (stop) {
                        if (mCallback != null) {
                            mCallback.onClose();
                        }
                        start = false;
                        if (mCallback != null) {
                            mCallback.onEnd();
                        }
                    } else {
                        Logger.i(TAG, "errorCode: " + errorCode);
                        // A ping timeout reports error 30004 and returns without scheduling a
                        // reconnect.
                        if (t.toString().contains("sent ping but didn't receive pong")) {
                            if (mCallback != null) {
                                mCallback.onError(30004, "sent ping but didn't receive pong");
                            }
                            errorCode = 30004;
                            return;
                        }

                        // With no network, error 30005 is reported only if it was not the last
                        // error, for example once across repeated failures until a close resets
                        // errorCode. A reconnect is still scheduled.
                        if (!NetworkUtils.isNetworkAvailable(SdkHolder.getInstance().getContext())) {
                            if (mCallback != null && errorCode != 30005) {
                                mCallback.onError(30005, "network is unAvailable");
                            }
                            errorCode = 30005;
                        }
                        //自动重连
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);

                    }
                }
            }
        });
    }

    private boolean reconnect;
    boolean received1099 = false;

    /**
     * Delegates with no Opus extra info and no feature id.
     */
    public void start(
            boolean translate,
            String language,
            String targetLanguage,
            boolean tts,
            String ttsType,
            String ttsAudioFormat,
            String ttsSpeaker,
            String format,
            String codec,
            IWsAsrCallback callback) {
        this.start(translate, language, targetLanguage, tts, ttsType, ttsAudioFormat, ttsSpeaker, format, codec, null, null, callback);
    }

    /**
     * Delegates with no feature id.
     */
    public void start(
            boolean translate,
            String language,
            String targetLanguage,
            boolean tts,
            String ttsType,
            String ttsAudioFormat,
            String ttsSpeaker,
            String format,
            String codec,
            OpusExtraInfo opusExtraInfo,
            IWsAsrCallback callback) {
        this.start(translate, language, targetLanguage, tts, ttsType, ttsAudioFormat, ttsSpeaker, format, codec, opusExtraInfo, null, callback);
    }

    /**
     * This is ignored while a session is active. A leftover socket from an earlier session is
     * closed first, and its callback gets onEnd.
     */
    public void start(
            boolean translate,
            String language,
            String targetLanguage,
            boolean tts,
            String ttsType,
            String ttsAudioFormat,
            String ttsSpeaker,
            String format,
            String codec,
            OpusExtraInfo opusExtraInfo,
            String featureId,
            IWsAsrCallback callback) {
        if (start) {
            Logger.i(TAG, "is starting");
            return;
        }
        //重置ws
        if (ws != null) {
            try {
                stop = false;
                if (mCallback != null) {
                    mCallback.onEnd();
                }
                ws.close(1000, "close");
                Logger.log("close socket.");
                ws = null;
                mCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reset per session so the 1099 reply can be delivered again.
        received1099 = false;
        handler.removeMessages(MSG_END_TIMEOUT);
        this.mCallback = callback;
        stop = false;
        start = true;
        Logger.i(TAG, "send start...");
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("start");
        wsAsrReq.setFeatureId(featureId);
        wsAsrReq.setTranslate(translate);
        wsAsrReq.setTargetLanguage(targetLanguage);
        wsAsrReq.setTtsSpeaker(ttsSpeaker);
        wsAsrReq.setTtsAudioFormat(ttsAudioFormat);
        // Language is left out for AUTO; inverse text normalization is likewise turned on only
        // when the language is not AUTO.
        if (!LanguageType.AUTO.getLanguage().equals(language)) {
            wsAsrReq.setLanguage(language);
        }
        wsAsrReq.setTtsType(ttsType);
        // The translate-improve flag is set only for AR_SA when TTS is off.
        if (!tts && language.equals(LanguageType.AR_SA.getLanguage())) {
            wsAsrReq.setEnableTranslateImprove(true);
        }
        wsAsrReq.setTts(tts);
        wsAsrReq.setCodec(codec);
        wsAsrReq.setFormat(format);

        // The speed is clamped to 0.8 through 2.0: 3.0 becomes 2.0, 0.5 becomes 0.8, and 1.5 stays
        // 1.5.
        if (ttsSpeed > 2.0f) {
            wsAsrReq.setTtsSpeed(2.0f);
        } else {
            wsAsrReq.setTtsSpeed(Math.max(ttsSpeed, 0.8f));
        }

        wsAsrReq.setEnableItn(!LanguageType.AUTO.getLanguage().equals(language));
        wsAsrReq.setSpeakerSeparate(enableSpeakerSeparate);
        // llmTranslate is static, and this method only ever sets it to true, so a denied feature
        // leaves it true for later sessions.
        if (!TcFeatureManager.getInstance()
                .checkFeature("feature_simultaneous_interpretation").isAllowed()) {
            llmTranslate = true;
        }
        wsAsrReq.setLlmTranslate(llmTranslate);
        DebugLogger.logAppended(new StringBuilder("ttsSampleRate = "), ttsSampleRate, TAG);
        wsAsrReq.setTtsSampleRate(ttsSampleRate);
        // The end window of 900 is sent only when speaker separation is off.
        if (!enableSpeakerSeparate) {
            wsAsrReq.setEndWindowSize(900);
        }
        if (opusExtraInfo != null) {
            wsAsrReq.setExtraInfo(opusExtraInfo);
        }
        // The serialized request is stored before sending so a reconnect can replay it.
        startJson = mGson.toJson(wsAsrReq);
        Logger.print(TAG, "start ==> " + startJson);
        send(startJson);
    }

    /**
     * Writes the static field, so it changes the speed used by the next start of every instance.
     */
    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public static boolean llmTranslate = false;

    public void setTtsSampleRate(int sampleRate) {
        ttsSampleRate = sampleRate;
    }

    public void setEnableSpeakerSeparate(boolean enableSpeakerSeparate) {
        this.enableSpeakerSeparate = enableSpeakerSeparate;
    }

    /**
     * When not connected, a start request replaces anything queued. Another message is queued only
     * behind a pending start and is dropped otherwise; for example, data sent while disconnected
     * with an empty queue is lost. Auth is fetched only when there is no socket; a socket that is
     * still opening flushes the queue in onOpen, and one still being fetched for is not fetched for
     * again. If auth loading fails, the queue is dropped, the callback gets -1002 and the
     * session is no longer started.
     */
    private void send(String msg) {
        synchronized (mLock) {
            // 若未连接，缓存消息
            Logger.i(TAG, "websocket = " + ws + ", is open =" + isOpen);
            if (ws == null || !isOpen) {
                //检测到 start 指令的时候，清掉上一个未发送的消息

                if ("start".equals(extractMessageType(msg))) {
                    pendingMessages.clear();
                    pendingMessages.offer(msg);
                } else {
                    if (!pendingMessages.isEmpty()) {
                        pendingMessages.offer(msg);
                    }
                }
                if (ws == null && !authLoading) {
                    authLoading = true;
                    AuthInfoManager.getAuthInfo(SdkHolder.getInstance().getContext(), new IAuthInfoGetCallback() {
                        @Override
                        public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                            Logger.i(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                            myAuthInfoRes = authInfoRes;
                            Log.d(TAG, " handler = " + handler);
                            // The new socket replaces any reconnect that was still scheduled.
                            handler.removeMessages(MSG_RECONNECT);
                            initWs();
                            authLoading = false;
                        }
                        @Override
                        public void onLoadFailed() {
                            authLoading = false;
                            // The session ends here: nothing of it is sent later.
                            synchronized (mLock) {
                                pendingMessages.clear();
                            }
                            boolean wasStarted = start;
                            start = false;
                            if (wasStarted && mCallback != null) {
                                mCallback.onError(-1002, "authentication error");
                            }
                        }
                    });
                }
            } else {
                // 直接发送
                boolean result = ws.send(msg);
                Logger.i(TAG, "send state--" + result);
            }
        }
    }

    /**
     * Each chunk becomes its own JSON message with the bytes encoded in Base64.
     */
    public void data(byte[] data) {
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("data");
        wsAsrReq.setData(Base64Utils.encode(data));
        send(mGson.toJson(wsAsrReq));
        Logger.print(TAG, "send--" + "data--" + data.length);
    }

    /**
     * This is a no-op unless a session is active. It cancels any pending reconnect so the session
     * is not reopened, and arms a 10-second end timeout that replies will shorten.
     */
    public void stop() {
        if (!start) {
            return;
        }
        handler.removeMessages(MSG_RECONNECT);
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("stop");
        String req = mGson.toJson(wsAsrReq);
        DebugLogger.logConcat("send--stop--", req, TAG);
        send(req);
        stop = true;
        start = false;

        handler.removeMessages(MSG_END_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 10000);
    }

    /**
     * Drops the callback without calling onEnd, cancels all handler tasks, closes the socket and
     * discards queued messages.
     */
    public void release() {
        stop = false;
        start = false;
        mCallback = null;
        handler.removeCallbacksAndMessages(null);
        if (ws != null) {
            ws.close(1000, "close");
            ws = null;
        }
        isOpen = false;
        // 清空缓存
        pendingMessages.clear();
    }

    /**
     * Returns false as soon as stop() is called, even while the final replies are still arriving.
     */
    public boolean isStart() {
        return start;
    }
}
