package com.app.core;

/**
 * An enum whose constants are stored under a fixed code rather than their names or labels. A
 * constant gives its code through getCode or getKey (the two names stand for the same code), and
 * the enum lists its constants so that a stored code can be mapped back.
 */
public interface KeyedEnum<E> {

    default String getCode() {
        return getKey();
    }

    default String getKey() {
        return getCode();
    }

    @SuppressWarnings("unchecked")
    default E[] listValues() {
        return (E[])((Enum<?>)this).getDeclaringClass().getEnumConstants();
    }

    default E[] getConstants() {
        return listValues();
    }
}
