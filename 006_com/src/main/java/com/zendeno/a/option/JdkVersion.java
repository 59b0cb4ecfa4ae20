/*
 * JDK versions listed newest first. Each constant uses the same text as its label and as its
 * value, and fromLabel maps that text back to the constant.
 */
package com.zendeno.a.option;

import com.welneria.framework.platform.Labeled;

public enum JdkVersion implements Labeled {
    VERSION_1_6("1.6", "1.6"),
    VERSION_1_5("1.5", "1.5"),
    VERSION_1_4("1.4", "1.4");

    private String label;

    private String value;

    /**
     * Linear search by label; an unknown or null label returns null. Example: "1.5" returns
     * VERSION_1_5.
     */
    public static JdkVersion fromLabel(String label) {
        for (JdkVersion version : values()) {
            if (version.getLabel().equals(label))
                return version;
        }
        return null;
    }

    JdkVersion(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public JdkVersion[] getAll() {
        return values();
    }

    @Override
    public String toString() {
        return this.label;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public Enum[] getConstants() {
        return getAll();
    }
}
