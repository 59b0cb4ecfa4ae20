/*
 * Wraps a possibly null reflective field so it can be read and written without exception handling;
 * a null field or any thrown error makes get return null and set do nothing.
 */
package com.zendeno.agent.util.reflect;

import java.lang.reflect.Field;

public class FieldHandle {
    public final Field field;

    public FieldHandle(Field field) {
        this.field = field;
    }

    public Object get(Object o) {
        if (field != null) {
            try {
                return field.get(o);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public void set(Object o, Object value) {
        if (field != null) {
            try {
                field.set(o, value);
            } catch (Throwable ignored) {
            }
        }
    }
}
