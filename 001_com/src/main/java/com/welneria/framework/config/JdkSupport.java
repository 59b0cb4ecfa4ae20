package com.welneria.framework.config;

/**
 * What the Java runtime the tool runs in can compile for: targets of Java 9 and later need a
 * runtime of Java 9 or later.
 */
public class JdkSupport {

    private JdkSupport() {
    }

    public static boolean isJava9Supported() {
        return Runtime.version().feature() >= 9;
    }
}
