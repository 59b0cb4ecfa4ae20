package com.zendeno.trigger;

import com.zendeno.backend.MessageBundle;

/**
 * Requirements that trigger types have, e.g a specific JVM version and vendor.
 */
public enum Requirement {
    /**
     * Labels are resolved once when the enum is initialized, so they follow the locale active at
     * that time.
     */
    JAVA6(MessageBundle.getMessage("requirement.java.6.plus")),//$NON-NLS-1$
    SUN_JVM(MessageBundle.getMessage("requirement.oracle.sun.jvm"));//$NON-NLS-1$

    private String label;


    private Requirement(String label) {
        this.label = label;
    }


    @Override
    public String toString() {
        return label;
    }
}
