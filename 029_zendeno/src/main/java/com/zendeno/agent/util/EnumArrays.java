package com.zendeno.agent.util;

import java.lang.reflect.Array;

/**
 * Lookup arrays for enums whose constants carry numeric ids.
 */
public class EnumArrays {

    /**
     * The constants of the enum at the index of their ids, so that an id read back finds its constant;
     * ids that no constant has stay null.
     */
    public static <E extends Enum<E> & Identified> E[] toIndexedArray(Class<E> enumClass) {
        E[] constants = enumClass.getEnumConstants();
        int size = 0;
        for (E constant : constants) {
            size = Math.max(size, constant.getId() + 1);
        }
        @SuppressWarnings("unchecked")
        E[] result = (E[]) Array.newInstance(enumClass, size);
        for (E constant : constants) {
            result[constant.getId()] = constant;
        }
        return result;
    }
}
