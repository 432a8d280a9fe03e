/*
 * Converts a single-line screen UI action between its int code and its enum constant; only 0
 * (NONE) and 1 (SHOW_GREY_BOX) exist.
 */
package com.belvirel.core.api.actions;

import java.util.HashMap;
import java.util.Map;

public enum SinglelineUIAction {
    NONE(0),
    SHOW_GREY_BOX(1);

    private final int value;

    private SinglelineUIAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static final Map<Integer, SinglelineUIAction> byValue = new HashMap<>();

    static {
        for (SinglelineUIAction type : SinglelineUIAction.values()) {
            byValue.put(type.value, type);
        }
    }

    /**
     * Any other code maps to NONE, so fromInt(2) returns NONE.
     */
    public static SinglelineUIAction fromInt(int id) {
        SinglelineUIAction type = byValue.get(id);
        if (type == null) {
            return NONE;
        }

        return type;
    }
}
