/*
 * Pairs two Properties objects so a caller can look up a key in either set on its own; each getter
 * delegates to Properties.getProperty and so yields null for an absent key.
 */
package com.zendeno.attach.openj9;

import java.io.Serializable;
import java.util.Properties;

/**
 * Holds two property sets.
 */
public class DualProperties implements Serializable {

    private final Properties value1;
    private final Properties value2;

    public DualProperties(Properties value1, Properties value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public String getFirstProperty(String key) {
        return value1.getProperty(key);
    }

    public String getSecondProperty(String key) {
        return value2.getProperty(key);
    }
}
