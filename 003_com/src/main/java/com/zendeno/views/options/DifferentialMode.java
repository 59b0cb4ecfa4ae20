/*
 * Enumerates the two ways a differential is drawn, as an area or as a line. Each constant carries
 * a key, an id string and a localized label that toString returns.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum DifferentialMode implements IdMatchingEnum, KeyedEnum {
    AREA("area", "1", MessageBundle.getMessage("differential.mode.area.radio")),
    LINE("line", "2", MessageBundle.getMessage("differential.mode.line.radio"));

    private final String key;
    private final String id;
    private final String label;

    DifferentialMode(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public DifferentialMode[] allValues() {
        return values();
    }

    /**
     * Compares ids as strings, so "1" selects AREA and "2" selects LINE. Anything else, including
     * null, matches no constant.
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
