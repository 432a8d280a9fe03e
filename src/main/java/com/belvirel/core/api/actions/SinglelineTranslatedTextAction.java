/*
 * Encodes the actions for translated single-line text as the ints 0 to 4, and decodes them through
 * a map built once when the enum loads.
 */
package com.belvirel.core.api.actions;

import java.util.HashMap;
import java.util.Map;

public enum SinglelineTranslatedTextAction {
    NONE(0),
    USE_FLASH(1),
    ZOOM_IN(2),
    FOCUS(3),
    EMPTY_STRING(4);

    private final int value;

    private SinglelineTranslatedTextAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static final Map<Integer, SinglelineTranslatedTextAction> byValue = new HashMap<>();

    static {
        for (SinglelineTranslatedTextAction type : SinglelineTranslatedTextAction.values()) {
            byValue.put(type.value, type);
        }
    }

    /**
     * Returns NONE for any code without a constant, for example 5, so callers never receive null.
     */
    public static SinglelineTranslatedTextAction fromInt(int id) {
        SinglelineTranslatedTextAction type = byValue.get(id);
        if (type == null) {
            return NONE;
        }

        return type;
    }
}
