/*
 * The SDK's entry to its device agent (see IAiAgent).
 */
package com.pellanex.sdk.core;

public final class AiAgentSdk {
    private static final AiAgentSdk INSTANCE = new AiAgentSdk();
    private volatile IAiAgent mAgent;

    private AiAgentSdk() {
    }

    public static AiAgentSdk getInstance() {
        return INSTANCE;
    }

    public IAiAgent getAgent() {
        return mAgent;
    }

    public void setAgent(IAiAgent agent) {
        mAgent = agent;
    }
}
