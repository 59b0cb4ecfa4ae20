package com.zendeno.agent.util;

import java.lang.reflect.Array;
import java.util.AbstractList;

/**
 * Read-only list view of a primitive array: elements are boxed on access. getElementType gives
 * the array's component type as one of the Evaluation.ZENDENO_* codes, or -1 when the object is
 * not a primitive array (such a view is empty).
 */
class ValueListView extends AbstractList<Object> {

    private final Object array;
    private final int elementType;

    ValueListView(Object array) {
        this.array = array;
        this.elementType = typeCode(array.getClass().getComponentType());
    }

    int getElementType() {
        return elementType;
    }

    @Override
    public Object get(int index) {
        return Array.get(array, index);
    }

    @Override
    public int size() {
        return elementType == -1 ? 0 : Array.getLength(array);
    }

    private static int typeCode(Class<?> type) {
        if (type == boolean.class) return Evaluation.ZENDENO_BOOLEAN;
        if (type == char.class) return Evaluation.ZENDENO_CHAR;
        if (type == float.class) return Evaluation.ZENDENO_FLOAT;
        if (type == double.class) return Evaluation.ZENDENO_DOUBLE;
        if (type == byte.class) return Evaluation.ZENDENO_BYTE;
        if (type == short.class) return Evaluation.ZENDENO_SHORT;
        if (type == int.class) return Evaluation.ZENDENO_INT;
        if (type == long.class) return Evaluation.ZENDENO_LONG;
        return -1;
    }
}
