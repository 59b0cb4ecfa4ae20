package com.welneria.framework.common;

/**
 * An enum constant that can list all the choices of its enum.
 */
public interface EnumChoices {

    Enum[] getEnumValues();
}
