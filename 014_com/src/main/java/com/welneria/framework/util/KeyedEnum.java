package com.welneria.framework.util;

/**
 * An enum whose constants are stored under a fixed key, independent of the constant names and of
 * the translated labels.
 */
public interface KeyedEnum {

    /** @return the key this constant is stored under. */
    String getKey();

    /** @return all constants of the enum, so a stored key can be mapped back. */
    Enum[] getEnumValues();
}
