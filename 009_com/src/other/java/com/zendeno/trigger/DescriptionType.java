/*
 * Offers two choices, automatic and manual, each pairing a localized radio label with a fixed
 * lowercase key. As a KeyedEnum, getKey gives the key and toString the label.
 */
package com.zendeno.trigger;

import com.welneria.framework.beans.KeyedEnum;
import com.zendeno.model.Messages;

public enum DescriptionType implements KeyedEnum {

    AUTOMATIC(Messages.getString("description.type.automatic.radio"),     "automatic"),
    MANUAL(Messages.getString("description.type.manual.radio"),           "manual");

    private final String label;
    private final String key;

    DescriptionType(String label, String key) {
        this.label = label;
        this.key = key;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * values() returns a new array on each call, so callers of this method and of getEnumValues
     * can change the array without affecting the enum.
     */
    public DescriptionType[] allValues() {
        return values();
    }

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }

}
