/*
 * Lists the supported Java language targets and ties each one to the code editor's language level,
 * so a stored setting can be mapped to that level and back.
 */
package com.zendeno.profiling.options;

import com.welneria.codeeditor.language.LanguageLevel;
import com.welneria.framework.config.PersistentEnum;

public enum JavaVersion implements PersistentEnum {

    VERSION_21("21", "21", LanguageLevel.JAVA_21),
    VERSION_17("17", "17", LanguageLevel.JAVA_17),
    VERSION_11("11", "11", LanguageLevel.JAVA_11),
    VERSION_1_8("1.8", "1.8", LanguageLevel.JAVA_1_8);

    /**
     * Built once when the class loads; values() itself returns a fresh array on each call, as
     * getValues does.
     */
    public static final JavaVersion[] ALL = values();

    /**
     * Both strings hold the same text for every constant, but getKey returns value and toString
     * returns displayName.
     */
    private final String displayName, value;
    private final LanguageLevel languageLevel;

    /**
     * Scans in declaration order, 21 down to 1.8, comparing by identity. It returns null when no
     * constant has the given level, so callers must handle a missing match.
     */
    public static JavaVersion fromLanguageLevel(LanguageLevel languageLevel) {
        for (JavaVersion javaVersion : values()) {
            if (javaVersion.getLanguageLevel() == languageLevel) {
                return javaVersion;
            }
        }
        return null;
    }

    private JavaVersion(String displayName, String value, LanguageLevel languageLevel) {
        this.displayName = displayName;
        this.value = value;
        this.languageLevel = languageLevel;
    }

    public LanguageLevel getLanguageLevel() {
        return languageLevel;
    }

    @Override
    public String getKey() {
        return value;
    }

    @Override
    public JavaVersion[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
