package com.cyjh.mq.sdk;

/** Stand-in for the host's script engine: whether a script runs now. */
public class MqRunner {

    private static final MqRunner INSTANCE = new MqRunner();

    public volatile boolean scriptStarted;

    public static MqRunner getInstance() {
        return INSTANCE;
    }

    public boolean isScriptStarted() {
        return scriptStarted;
    }
}
