package com.welneria.framework.listener;

import com.install4j.api.Util;

public class AccessibilityWorkaround {
    private AccessibilityWorkaround() {}

    public static void applyAccessibilityFix() {
        // On Linux, clear the assistive technologies property unless accessibility support is enabled
        if (!AccessibilitySupport.isEnabled() && Util.isLinux()) {
            // A single space rather than an empty value, so no assistive technology class is
            // loaded on Linux.
            System.setProperty("javax.accessibility.assistive_technologies", " ");
        }
    }
}
