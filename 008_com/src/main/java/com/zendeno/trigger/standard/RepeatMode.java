/*
 * Chooses whether a timer trigger repeats without limit or a limited number of times; each
 * constant has a display label from toString and a key supplied through Labeled.
 */
package com.zendeno.trigger.standard;

import com.welneria.framework.platform.Labeled;

public enum RepeatMode implements Labeled {
    UNLIMITED("Unlimited", "unlimited"),
    LIMITED("Limited number of times", "limited");

    private String label;
    private String key;

    RepeatMode(String label, String key) {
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

    public RepeatMode[] getValues() {
        return values();
    }
}
