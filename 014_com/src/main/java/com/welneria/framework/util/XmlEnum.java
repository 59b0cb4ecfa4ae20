package com.welneria.framework.util;

/**
 * An enum that is written to XML settings under its own value rather than its constant name.
 */
public interface XmlEnum<T> extends PersistentEnum<T> {

    /**
     * The value stored in the XML file for this constant.
     */
    String getXMLValue();

    /**
     * All constants of the enum, to find the one that an XML value stands for.
     */
    Enum[] getXMLEnums();
}
