/*
 * Two options whose keys differ from the constant names: DEFAULT is stored as "auto" and JDK as
 * "override". getKey returns the key, and toString returns the label from the message bundle.
 */
package com.zendeno.profiling.options;

import com.welneria.framework.config.PersistentEnum;
import com.zendeno.backend.MessageBundle;

public enum SessionJdkMode implements PersistentEnum {

    DEFAULT(MessageBundle.getMessage("session.jdk.mode.default.radio"), "auto"),
    JDK(MessageBundle.getMessage("session.jdk.mode.jdk.radio"), "override");

    private final String label, value;

    SessionJdkMode(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String getKey() {
        return value;
    }

    @Override
    public SessionJdkMode[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

}
