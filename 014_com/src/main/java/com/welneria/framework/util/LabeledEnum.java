package com.welneria.framework.util;

/**
 * An enum whose constants are stored under a label of their own; getEnumValues gives all
 * constants, to find the one a stored label stands for.
 */
public interface LabeledEnum {
    String getLabel();

    Enum[] getEnumValues();
}
