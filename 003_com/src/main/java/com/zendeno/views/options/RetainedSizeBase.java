/*
 * Enumerates what the retained size percentages in the dominator tree are relative to: the
 * retained size of the top level object, or the whole heap. Each constant keeps a key, a localized
 * label for toString and a localized help text. Both constants carry a description, so
 * getDescription is never asked for a missing one here.
 */
package com.zendeno.views.options;

import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

public enum RetainedSizeBase implements DescribedEnum, KeyedEnum {
    TOP_LEVEL_OBJECT("topLevel", MessageBundle.getMessage("retained.size.percentage.base.top.level.object.radio"),
                     MessageBundle.getText("retained.size.percentage.base.top.level.object", "In this mode, the retained size percentages in the dominator tree refer to the retained size of the top level object.")),
    TOTAL_HEAP("totalHeap", MessageBundle.getMessage("retained.size.percentage.base.total.heap.radio"),
               MessageBundle.getText("retained.size.percentage.base.total.heap", "In this mode, the retained size percentages in the dominator tree refer to the entire heap. The lengths of all size bars are always comparable with this option."));

    private final String key;
    private final String label;
    private final String description;

    RetainedSizeBase(String key, String label, String description) {
        this.key = key;
        this.label = label;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    public RetainedSizeBase[] allValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * getEnumValues returns allValues, a fresh values() copy, so the caller's array is independent
     * of the enum.
     */
    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
