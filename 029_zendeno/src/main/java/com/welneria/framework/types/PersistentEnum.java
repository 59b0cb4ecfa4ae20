package com.welneria.framework.types;

/**
 * An enum stored in settings under an identifier of its own instead of its constant name.
 */
public interface PersistentEnum {

    String getIdentifier();

    Enum[] getConstants();
}
