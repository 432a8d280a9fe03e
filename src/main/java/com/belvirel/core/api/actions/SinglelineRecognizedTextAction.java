/*
 * Pairs each action on the recognized single-line text with an int code: NONE is 0 and CENTER_TEXT
 * is 1.
 */
package com.belvirel.core.api.actions;

import java.util.HashMap;
import java.util.Map;

public enum SinglelineRecognizedTextAction {
    NONE(0),
    CENTER_TEXT(1);

    private final int value;

    private SinglelineRecognizedTextAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static final Map<Integer, SinglelineRecognizedTextAction> byValue = new HashMap<>();

    static {
        for (SinglelineRecognizedTextAction type : SinglelineRecognizedTextAction.values()) {
            byValue.put(type.value, type);
        }
    }

    /**
     * Looks the code up in the map built when the class loads. Any other code, such as 2 or -1,
     * yields NONE rather than null.
     */
    public static SinglelineRecognizedTextAction fromInt(int id) {
        SinglelineRecognizedTextAction type = byValue.get(id);
        if (type == null) {
            return NONE;
        }

        return type;
    }
}
