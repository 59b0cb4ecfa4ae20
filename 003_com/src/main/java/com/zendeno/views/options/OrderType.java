/*
 * Enumerates the two ordering modes, absolute and normal. Each constant carries a persistence key,
 * an id string and a localized label that toString returns for display.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum OrderType implements IdMatchingEnum, KeyedEnum {
    ABSOLUTE("absolute", "1", MessageBundle.getMessage("order.type.absolute.radio")),
    NORMAL("normal", "2", MessageBundle.getMessage("order.type.normal.radio"));

    private final String key;
    private final String id;
    private final String label;

    OrderType(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public OrderType[] allValues() {
        return values();
    }

    /**
     * Matches only the exact id string: "1" is ABSOLUTE and "2" is NORMAL, while null or other
     * text matches nothing.
     */
    @Override
    public boolean matchesId(String id) {
        return this.id != null && Objects.equals(this.id, id);
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
