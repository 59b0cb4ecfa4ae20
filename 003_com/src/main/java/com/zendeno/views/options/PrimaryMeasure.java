/*
 * Enumerates the primary measure, count or size. Each constant pairs a persistence key, an id
 * string and a localized label returned by toString.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum PrimaryMeasure implements IdMatchingEnum, KeyedEnum {
    COUNT("count", "1", MessageBundle.getMessage("primary.measure.count.radio")),
    SIZE("size", "2", MessageBundle.getMessage("primary.measure.size.radio"));

    private final String key;
    private final String id;
    private final String label;

    PrimaryMeasure(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public PrimaryMeasure[] allValues() {
        return values();
    }

    /**
     * An exact string match on the id decides, so "2" selects SIZE while null or "02" select
     * nothing.
     */
    @Override
    public boolean matchesId(String id) {
        return this.id != null && Objects.equals(this.id, id);
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Returns a new values() array on each call.
     */
    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
