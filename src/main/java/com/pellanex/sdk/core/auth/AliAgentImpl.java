/*
 * Auth timestamps shared by the agent and AuthApiImpl: the one the last device registration used
 * (token requests sign with it) and the one the current business sign was made with (sent as the
 * "timestamp" header next to it).
 */
package com.pellanex.sdk.core.auth;

public class AliAgentImpl {
    public static String sAuthTimestamp;
    public static String sGetSignTimestamp;
}
