/*
 * Lists the target Java versions a session can choose. Each one pairs a label and an XML value
 * with a constant from the settings JavaVersion type. The static supported array is filled once
 * when the class loads: all constants when JdkSupport reports Java 9 support, otherwise only 1.5
 * through 1.8. forJdkConstant maps back from a settings constant by scanning every constant in
 * turn.
 */
package com.zendeno.config.session;

import com.welneria.framework.config.JdkSupport;
import com.welneria.framework.util.XmlEnum;

public enum JavaVersion implements XmlEnum
{

    /**
     * Constants run from newest to oldest, which is the order values() and getAll return.
     */
    VERSION_11("11", "11", com.welneria.b.b.settings.JavaVersion.JAVA_11),
    VERSION_9("9", "9", com.welneria.b.b.settings.JavaVersion.JAVA_9),
    VERSION_1_8("1.8", "1.8", com.welneria.b.b.settings.JavaVersion.JAVA_1_8),
    VERSION_1_7("1.7", "1.7", com.welneria.b.b.settings.JavaVersion.JAVA_1_7),
    VERSION_1_6("1.6", "1.6", com.welneria.b.b.settings.JavaVersion.JAVA_1_6),
    VERSION_1_5("1.5", "1.5", com.welneria.b.b.settings.JavaVersion.JAVA_1_5);

    /**
     * Set once in the static block below and public, so callers read it directly.
     */
    public static JavaVersion[] supported;

    static {
        if (JdkSupport.isJava9Supported()) {
            supported = values();
        } else {
            // This fallback lists versions oldest first, the reverse of declaration order, and
            // leaves out 9 and 11.
            supported = new JavaVersion[]{VERSION_1_5, VERSION_1_6, VERSION_1_7, VERSION_1_8};
        }
    }

    /**
     * Returns null when no constant wraps the given com.welneria.b.b.settings.JavaVersion, so callers must handle a missing
     * match.
     */
    public static JavaVersion forJdkConstant(com.welneria.b.b.settings.JavaVersion jdkConstant)
    {
        for (JavaVersion javaVersion : values())
        {
            if (javaVersion.getJdkConstant()==jdkConstant)
            {
                return javaVersion;
            }
        }

        return null;
    }

    private String label;
    private String xmlValue;

    private final com.welneria.b.b.settings.JavaVersion jdkConstant;

    JavaVersion(String label, String xmlValue, com.welneria.b.b.settings.JavaVersion jdkConstant)
    {
        this.label = label;
        this.xmlValue = xmlValue;
        this.jdkConstant = jdkConstant;
    }

    public com.welneria.b.b.settings.JavaVersion getJdkConstant()
    {
        return jdkConstant;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public JavaVersion[] getAll()
    {
        return values();
    }

    public String toString() {
        return this.label;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAll();
    }
}
