/*
 * Lists the three destinations log output can go to. Each has a display label returned by toString
 * and a short symbol returned as its EnumValuesProvider identifier.
 */
package com.zendeno.trigger;

import com.welneria.framework.util.EnumValuesProvider;
import com.zendeno.backend.MessageBundle;

public enum LogTarget implements EnumValuesProvider {
    STDOUT(MessageBundle.getMessage("log.target.stdout"), "stdout"),//$NON-NLS-1$//$NON-NLS-2$
    STDERR(MessageBundle.getMessage("log.target.stderr"), "stderr"),//$NON-NLS-1$//$NON-NLS-2$
    FILE(MessageBundle.getMessage("log.target.file"), "file");//$NON-NLS-1$//$NON-NLS-2$


    private String label;
    private String symbol;


    private LogTarget(String label, String symbol) {
        this.label = label;
        this.symbol = symbol;
    }


    @Override
    public String toString() {
        return label;
    }


    @Override
    public String getIdentifier() {
        return symbol;
    }


    public LogTarget[] getValues() {
        return values();
    }


    /**
     * values() returns a new array on every call, so callers can't change the enum's own order
     * through the result.
     */
    @Override
    public Enum[] getEnumValues() {
        return getValues();
    }
}
