/*
 * Enumerates the two color scale choices of the method graph, DISPLAYED and ALL. Each constant
 * pairs a persistence key, an id string and a localized label that toString returns.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum MethodGraphColorScaleType implements IdMatchingEnum, KeyedEnum {
    DISPLAYED("displayed", "1", MessageBundle.getMessage("method.graph.color.scale.type.displayed.radio")),
    ALL("all", "2", MessageBundle.getMessage("method.graph.color.scale.type.all.radio"));

    private final String key;
    private final String id;
    private final String label;

    MethodGraphColorScaleType(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public MethodGraphColorScaleType[] allValues() {
        return values();
    }

    /**
     * True only when the argument equals this constant's id, so "1" picks DISPLAYED and "2" picks
     * ALL; null picks neither.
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
