/*
 * Offers two choices keyed "auto" and "manual". Each pairs that key, returned by getKey, with a
 * message bundle label that toString returns for display.
 */
package com.zendeno.profiling.options;

import com.welneria.framework.config.PersistentEnum;
import com.zendeno.backend.MessageBundle;

public enum CompilationMode implements PersistentEnum {

    AUTO(MessageBundle.getMessage("compilation.mode.auto.radio"), "auto"),
    MANUAL(MessageBundle.getMessage("compilation.mode.manual.radio"), "manual");

    private final String label, value;

    CompilationMode(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String getKey() {
        return value;
    }

    @Override
    public CompilationMode[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

}
