/*
 * Java versions a project can target, listed newest first so that comparisons work on ordinal
 * order, with lenient parsing of version strings.
 */
package com.welneria.b.b.settings;

public enum JavaVersion implements com.welneria.base.compile.root.RootDir {

    JAVA_11("11"),
    JAVA_9("9"),
    JAVA_1_8("1.8"),
    JAVA_1_7("1.7"),
    JAVA_1_6("1.6"),
    JAVA_1_5("1.5")
    ;

    /**
     * "1.6.0_45" is cut to "1.6" and gives JAVA_1_6; unknown 1.x values such as "1.4" give
     * DEFAULT_VERSION. Other strings use the part before the first dot, and an unknown major such
     * as "17" gives the first constant, JAVA_11.
     */
    public static JavaVersion parse(String text) {
        if (text == null || text.isEmpty()) return DEFAULT_VERSION;
        if (text.startsWith("1.") && text.length() >= 3) {
            // 1.6.0_45
            return find(text.substring(0, 3), DEFAULT_VERSION);
        }
        int index = text.indexOf(".");
        String major = index > -1 ? text.substring(0, index) : text;
        return find(major, values()[0]);
    }

    private static final JavaVersion DEFAULT_VERSION = JAVA_1_6;

    private static JavaVersion find(String version, JavaVersion defaultVersion) {
        for (JavaVersion candidate : values()) {
            if (candidate.getVersionString().equals(version)) return candidate;
        }
        return defaultVersion;
    }

    private final String versionString;
    JavaVersion(String versionString) {
        this.versionString = versionString;
    }
    public String getVersionString() {
        return versionString;
    }

    /**
     * A lower ordinal means newer, e.g. JAVA_11.isAtLeast(JAVA_1_8) checks 0 <= 2 and is true; new
     * constants must keep the newest-first order.
     */
    public boolean isAtLeast(JavaVersion version) {
        return ordinal() <= version.ordinal();
    }

    public boolean isBefore(JavaVersion version) {
        return ordinal() < version.ordinal();
    }
}
