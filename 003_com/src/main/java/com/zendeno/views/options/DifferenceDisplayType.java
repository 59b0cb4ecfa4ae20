/*
 * Enumerates whether differences are shown as values or as percentages. Each constant pairs a key,
 * an id string and a localized label. The ids "1" and "2" follow declaration order.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum DifferenceDisplayType implements IdMatchingEnum, KeyedEnum {
    VALUES("values", "1", MessageBundle.getMessage("difference.display.type.values.radio")),
    PERCENTAGES("percentages", "2", MessageBundle.getMessage("difference.display.type.percentages.radio"));

    private final String key;
    private final String id;
    private final String label;

    DifferenceDisplayType(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public DifferenceDisplayType[] allValues() {
        return values();
    }

    /**
     * Every constant passes a literal id, so the null check on this.id never fails here.
     * Objects.equals then rejects a null argument.
     */
    @Override
    public boolean matchesId(String id) {
        return this.id != null &&  Objects.equals(this.id, id);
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
