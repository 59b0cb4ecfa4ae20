package com.welneria.framework.util;

/**
 * An enum constant that hands out all constants of its enum, so a selector can list the choices.
 */
public interface EnumValuesProvider {

    /** @return all constants of the enum. */
    Enum[] getValues();

    /** @return all constants of the enum, the same as {@link #getValues()}. */
    default Enum[] getEnumValues() {
        return getValues();
    }
}
