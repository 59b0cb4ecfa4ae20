/*
 * Lists JVM conditions an action type can depend on, each shown through toString by its label;
 * ActionType attaches JAVA6 to the HPROF heap dump action.
 */
package com.zendeno.trigger;

/**
 * JVM requirements.
 */
public enum JvmRequirement
{
    JAVA14        ("Java 1.4+"),
    JAVA5         ("Java 5+"),
    JAVA6         ("Java 6+"),
    SUN_JVM       ("Oracle / Sun JVM");

    private String label;

    JvmRequirement(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }

}
