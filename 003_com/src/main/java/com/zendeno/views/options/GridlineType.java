/*
 * Enumerates the gridline choices: none, major ticks only, or major and minor ticks. Each constant
 * has a persistence key, an id string and a localized label shown by toString. MAJOR_AND_MINOR is
 * stored under the key minorTicks, so the key is independent of the constant's name.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum GridlineType implements IdMatchingEnum, KeyedEnum {
    NONE("none", "1", MessageBundle.getMessage("selection.none.radio")),
    MAJOR("majorTicks", "2", MessageBundle.getMessage("gridline.type.major.radio")),
    MAJOR_AND_MINOR("minorTicks", "3", MessageBundle.getMessage("gridline.type.major.and.minor.radio"));

    private final String key;
    private final String id;
    private final String label;

    GridlineType(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public GridlineType[] allValues() {
        return values();
    }

    /**
     * Only an exact id string matches, so "3" gives MAJOR_AND_MINOR and null never matches.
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
