/*
 * Codes what to do with a single-line result as the ints 0 to 3, with showing and storing offered
 * separately or together.
 */
package com.belvirel.core.api.actions;

import java.util.HashMap;
import java.util.Map;

public enum SinglelineResultAction {
    NONE(0),
    SHOW_ONLY(1),
    SHOW_AND_STORE(2),
    STORE_ONLY(3);

    private final int value;

    private SinglelineResultAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static final Map<Integer, SinglelineResultAction> byValue = new HashMap<>();

    static {
        for (SinglelineResultAction type : SinglelineResultAction.values()) {
            byValue.put(type.value, type);
        }
    }

    /**
     * Unknown codes fall back to NONE, so fromInt(4) means no result action instead of null.
     */
    public static SinglelineResultAction fromInt(int id) {
        SinglelineResultAction type = byValue.get(id);
        if (type == null) {
            return NONE;
        }

        return type;
    }
}
