/*
 * Enum-style constant set built on the retrotranslator Enum_ base. Two static instances each carry
 * a display description and a KeyedEnum key. A static block registers them with Enum_ so that
 * valueOf can resolve them by name, and toString returns the description rather than the name.
 */
package com.zendeno.frontend.triggers2;

import com.app.core.KeyedEnum;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/**
 * Whether a timer trigger repeats without limit or a limited number of times.
 */
public final class LimitType extends Enum_<LimitType> implements KeyedEnum {
    public final static LimitType UNLIMITED = new LimitType("UNLIMITED", 0,
            "Unlimited", "unlimited");
    public final static LimitType LIMITED = new LimitType("LIMITED", 1,
            "Limited number of times", "limited");

    private String description;
    private String key;

    /**
     * This array must stay declared after both constants and before the static block, because
     * static initializers run in textual order and the block reads the array through values().
     */
    private final static LimitType[] constants = new LimitType[] { UNLIMITED,
            LIMITED };
    static Class enumClass;

    static {
        Class cl = enumClass;
        if (cl == null) {
            cl = enumClass = new LimitType[0].getClass().getComponentType();
        }
        Enum_.setEnumConstants(cl, values());
    }

    public static final LimitType[] values() {
        // Hands out a copy, so callers cannot reorder or replace the shared constants.
        return (LimitType[]) constants.clone();
    }

    /**
     * Looks a constant up by the name given to the constructor, such as "LIMITED", not by its key
     * "limited".
     */
    public static LimitType valueOf(String name) {
        Class cl = enumClass;
        if (cl == null) {
            cl = enumClass = new LimitType[0].getClass().getComponentType();
        }
        return (LimitType) Enum_.valueOf(cl, name);
    }

    private LimitType(String name, int ordinal, String description, String key) {
        super(name, ordinal);
        this.description = description;
        this.key = key;
    }

    public String toString() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    public LimitType[] toArray() {
        return values();
    }

    @Override
    public Enum_[] getConstants() {
        {
            return toArray();
        }
    }
}
