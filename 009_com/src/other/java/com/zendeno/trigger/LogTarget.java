/*
 * Selects standard output, standard error or a file as the log destination. Each target pairs a
 * localized radio label with a fixed key. LogSettings persists it through its KeyedEnum form and
 * defaults to STDOUT.
 */
package com.zendeno.trigger;

import com.welneria.framework.beans.KeyedEnum;
import com.zendeno.model.Messages;

public enum LogTarget implements KeyedEnum {

    STDOUT(Messages.getString("log.target.stdout.radio"), "stdout"),
    STDERR(Messages.getString("log.target.stderr.radio"), "stderr"),
    FILE(Messages.getString("log.target.file.radio"),     "file");

    private final String label;
    private final String key;

    LogTarget(String label, String key) {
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
     * Each call returns a new copy of the constants, which getEnumValues passes on.
     */
    public LogTarget[] allValues() {
        return values();
    }

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }

}
