/*
 * Holds a field name and the reflective Field resolved for it, which stays null until a
 * FieldLoader sets it.
 */
package com.zendeno.agent.probe.hibernate;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

class LazyField {
    volatile Field field;

    String name;

    public LazyField(String name) {
        this.name = name;
    }

    Object readValue(Object criterion) throws InvocationTargetException, IllegalAccessException {
        return field.get(criterion);
    }
}
