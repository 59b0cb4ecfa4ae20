package com.welneria.framework.listener;

/**
 * An enum constant offered as a choice: it has a numeric type id and hands out all constants of
 * its enum.
 */
public interface ChoiceEnum {
    int getTypeId();

    Enum[] getEnumValues();
}
