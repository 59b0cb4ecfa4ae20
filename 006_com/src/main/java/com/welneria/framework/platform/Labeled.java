package com.welneria.framework.platform;

/**
 * An option constant that is shown with a label (its toString()) and stored under a key. The
 * options name the key and the list of all constants in several ways; each names one of the
 * getters below, which lead to it.
 */
public interface Labeled {

    /**
     * The key under which the option is stored.
     */
    default String getKey() {
        return getValue();
    }

    default String getValue() {
        return getId();
    }

    default String getId() {
        return getShortName();
    }

    default String getShortName() {
        return toString();
    }

    /**
     * All constants of the option, in their order.
     */
    default Enum[] getEnumValues() {
        return getConstants();
    }

    default Enum[] getConstants() {
        return getOptions();
    }

    default Enum[] getOptions() {
        return getAllValues();
    }

    default Enum[] getAllValues() {
        return this instanceof Enum ? ((Enum<?>)this).getDeclaringClass().getEnumConstants() : new Enum[0];
    }
}
