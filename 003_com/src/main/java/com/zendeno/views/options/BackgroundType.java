/*
 * Enumerates the background choices, none, raster and lines, each with a persistence key, an id
 * string and a localized label. Keys and ids are looked up separately: getKey serves KeyedEnum and
 * matchesId serves IdMatchingEnum.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum BackgroundType implements IdMatchingEnum, KeyedEnum {
    NONE("none", "1", MessageBundle.getMessage("selection.none.radio")),
    RASTER("raster", "2", MessageBundle.getMessage("background.type.raster.radio")),
    LINES("lines", "3", MessageBundle.getMessage("background.type.lines.radio"));

    private final String key;
    private final String id;
    private final String label;

    BackgroundType(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public BackgroundType[] allValues() {
        return values();
    }

    /**
     * Returns true only for an exact string match with this constant's id, so "2" matches RASTER.
     * A null argument never matches.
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
