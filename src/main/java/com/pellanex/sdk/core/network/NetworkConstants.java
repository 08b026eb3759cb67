/*
 * Network settings. CUSTOM_DOMAIN, when set (scheme and host, e.g. "http://127.0.0.1:8080"),
 * replaces the default cloud host in every request URL. PPE_ENV, when set, sends requests to
 * that pre-production environment (see OkHttpRequestBuilder.addPpeHeadersIfNeeded).
 */
package com.pellanex.sdk.core.network;

public class NetworkConstants {
    public static String CUSTOM_DOMAIN = "";
    public static String PPE_ENV = "";
}
