package com.welneria.framework.options;

/**
 * An option constant that is stored in the configuration under its config value.
 */
public interface ConfigEnum {

    /**
     * The value under which the constant is stored.
     */
    String getConfigValue();

    /**
     * All constants of the option, in their order.
     */
    Enum[] getEnumValues();
}
