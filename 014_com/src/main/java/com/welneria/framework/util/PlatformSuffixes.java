package com.welneria.framework.util;

/**
 * File name suffixes of platform specific jars, such as lib/attachProviders/attachProvider&lt;suffix&gt;.jar.
 */
public class PlatformSuffixes {
    private PlatformSuffixes() {
    }

    /**
     * The suffix for a base OS name: the name with its first letter in upper case, for example
     * "linux" gives "Linux". An empty or null name gives an empty suffix.
     */
    public static String suffixFor(String baseOsName) {
        if (baseOsName == null || baseOsName.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(baseOsName.charAt(0)) + baseOsName.substring(1);
    }
}
