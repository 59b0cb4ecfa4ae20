/*
 * JVM requirements an action type can declare; toString gives its label, for example JAVA6 shows
 * "Java 6+".
 */
package com.zendeno.trigger;

public enum TargetJvm {
    JAVA6("Java 6+"),
    SUN_JVM("Oracle / Sun JVM");
    
    private String label;

    private TargetJvm(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
