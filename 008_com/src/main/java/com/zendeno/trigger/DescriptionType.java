/*
 * Chooses whether a trigger's description is generated automatically or entered manually; each
 * constant carries a display label returned by toString and a key exposed through the Labeled
 * interface.
 */
package com.zendeno.trigger;

import com.welneria.framework.platform.Labeled;

public enum DescriptionType implements Labeled {
    AUTOMATIC("Automatic description", "automatic"),
    MANUAL("Manual description", "manual");

    private String label;
    private String key;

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

    public DescriptionType[] getValues() {
        return values();
    }
}
