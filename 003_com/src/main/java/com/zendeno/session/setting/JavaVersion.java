/*
 * Maps each supported Java language level to a display label and a stored config value such as
 * "1.8". fromLevel turns a JavaLevel from the editor settings back into its constant.
 */
package com.zendeno.session.setting;

import com.welneria.codeeditor.settings.JavaLevel;
import com.welneria.framework.options.ConfigEnum;

public enum JavaVersion implements ConfigEnum {
    VERSION_25("25", "25", JavaLevel.JAVA_25),
    VERSION_21("21", "21", JavaLevel.JAVA_21),
    VERSION_17("17", "17", JavaLevel.JAVA_17),
    VERSION_11("11", "11", JavaLevel.JAVA_11),
    VERSION_1_8("1.8", "1.8", JavaLevel.JAVA_1_8),
    ;

    /**
     * Built once at class load. getAll and fromLevel call values() again, and each of those calls
     * makes a fresh array.
     */
    public static final JavaVersion[] VALUES = values();
    private final String label;
    private final String value;
    private final JavaLevel level;

    /**
     * Searches the constants in declaration order and compares levels by identity. It returns null
     * when no constant has the given level, including when level is null.
     */
    public static JavaVersion fromLevel(JavaLevel level) {
        for (JavaVersion version : JavaVersion.values()) {
            if (version.getLevel() == level) {
                return version;
            }
        }
        return null;
    }

    JavaVersion(String label, String value, JavaLevel level) {
        this.label = label;
        this.value = value;
        this.level = level;
    }

    public JavaLevel getLevel() {
        return level;
    }

    @Override
    public String getConfigValue() {
        return value;
    }

    public JavaVersion[] getAll() {
        return JavaVersion.values();
    }

    @Override
    public String toString() {
        return this.label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }
}
