/*
 * Chooses between the default JDK, stored as "auto", and an explicitly chosen one, stored as
 * "override". SessionSettings reads and writes this enum as its mode value, and toString supplies
 * the localized label.
 */
package com.zendeno.session.setting;

import com.welneria.framework.options.ConfigEnum;
import com.zendeno.backend.MessageBundle;

public enum JdkMode implements ConfigEnum {
    DEFAULT( MessageBundle.getMessage("session.jdk.mode.default.radio"), "auto" ),
    JDK( MessageBundle.getMessage("session.jdk.mode.jdk.radio"), "override" ),
    ;

    private final String label;
    private final String value;

    JdkMode(String label, String value) {
        this.label = label;
        this.value = value;
    }


    @Override
    public String getConfigValue() {
        return value;
    }

    public JdkMode[] getAll() {
        return JdkMode.values();
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }
}
