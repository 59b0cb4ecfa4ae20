package com.welneria.framework.util;

/**
 * An enum that settings store under its XML value; the other constants of the enum are reached
 * through any one of them.
 */
public interface PersistentEnum<T> {

    String getXMLValue();

    Enum[] getXMLEnums();
}
