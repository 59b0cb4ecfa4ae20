/*
 * Defines the two compilation modes, automatic and manual. Each constant pairs a localized label
 * with the string "auto" or "manual". toString returns the label for display, and getConfigValue
 * returns the string for storage.
 */
package com.zendeno.session.setting;

import com.welneria.framework.options.ConfigEnum;
import com.zendeno.backend.MessageBundle;

public enum CompilationMode implements ConfigEnum {
    AUTO(MessageBundle.getMessage("compilation.mode.auto.radio"), "auto"),
    MANUAL(MessageBundle.getMessage("compilation.mode.manual.radio"), "manual")
    ;

    private final String label;
    private final String value;

    CompilationMode(String label, String value) {
        this.label = label;
        this.value = value;
    }


    @Override
    public String getConfigValue() {
        return value;
    }

    public CompilationMode[] getAll() {
        return CompilationMode.values();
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
