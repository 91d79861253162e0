package com.normeren.Websocket;

/**
 * Fixed request ids of the calls whose replies BasicActivity.onEvent routes by id. They stay
 * below the ids WampJsonMessage generates (from 1000) and the subscribe id 123.
 */
public enum WampCommands {
    GETUSERINFO(1),
    GETCARLIST(2);

    private final int value;

    WampCommands(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns null when no constant has code x.
     */
    public static WampCommands getValue(int x) {
        for (WampCommands c : WampCommands.values()) {
            if (c.value == x) {
                return c;
            }
        }
        return null;
    }
}
