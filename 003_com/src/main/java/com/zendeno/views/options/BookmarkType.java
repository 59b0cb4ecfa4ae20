/*
 * Enumerates how bookmarks are shown: none, on the time scale, or across the entire view. Each
 * constant has a persistence key, an id string and a localized label. The label, resolved once at
 * class initialization, is what toString returns.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.IdMatchingEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum BookmarkType implements IdMatchingEnum, KeyedEnum {
    NONE("none", "1", MessageBundle.getMessage("selection.none.radio")),
    TIME_SCALE("timeScale", "2", MessageBundle.getMessage("bookmark.type.time.scale.radio")),
    ENTIRE_VIEW("entireView", "3", MessageBundle.getMessage("bookmark.type.entire.view.radio"));

    private final String key;
    private final String id;
    private final String label;

    BookmarkType(String key, String id, String label) {
        this.key = key;
        this.id = id;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public BookmarkType[] allValues() {
        return values();
    }

    /**
     * Matches only an identical id string, so "3" selects ENTIRE_VIEW while "03" or null match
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

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
