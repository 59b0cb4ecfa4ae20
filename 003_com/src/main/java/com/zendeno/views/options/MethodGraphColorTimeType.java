/*
 * Enumerates whether the method graph colors by self time or by cumulated time. Each constant
 * pairs a persistence key, an id string and a localized label resolved at class initialization.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum MethodGraphColorTimeType implements IdMatchingEnum, KeyedEnum {
    SELF("self", "1", MessageBundle.getMessage("method.graph.color.time.type.self.radio")),
    CUMULATED("cumulated", "2", MessageBundle.getMessage("method.graph.color.time.type.cumulated.radio"));

    private final String key;
    private final String id;
    private final String label;

    MethodGraphColorTimeType(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public MethodGraphColorTimeType[] allValues() {
        return values();
    }

    /**
     * Uses exact string comparison: "1" matches SELF, "2" matches CUMULATED, and null or any other
     * text matches neither.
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
