/*
 * Maps each multiline UI action to a fixed int code and back. The static block fills byValue from
 * values() once when the class loads. fromInt returns NONE for any code without a constant, so
 * fromInt(5) gives NONE.
 */
package com.belvirel.core.api.actions;

import java.util.HashMap;
import java.util.Map;

public enum MultilineUIAction {
    NONE(0),
    SHOW_GREY_BOX(1),
    SHOW_ORANGE_BOX(2);

    private final int value;

    private MultilineUIAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static final Map<Integer, MultilineUIAction> byValue = new HashMap<>();

    static {
        for (MultilineUIAction type : MultilineUIAction.values()) {
            byValue.put(type.value, type);
        }
    }

    public static MultilineUIAction fromInt(int id) {
        MultilineUIAction type = byValue.get(id);
        if (type == null) {
            return NONE;
        }

        return type;
    }
}
