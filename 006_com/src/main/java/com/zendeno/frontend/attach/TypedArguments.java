/*
 * Holds parallel arrays of argument values and their type names. withArgument returns a new
 * instance with one more pair and leaves this one unchanged.
 */
package com.zendeno.frontend.attach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TypedArguments {
    public static final TypedArguments EMPTY = new TypedArguments((Object[])null, (String[])null);

    private Object[] values;
    private String[] types;

    public TypedArguments(Object value) {
        // Uses the runtime class, so a true value gets "java.lang.Boolean"; pass boolean.class to
        // get "boolean".
        this(value, value.getClass());
    }

    public TypedArguments(Object value, Class type) {
        this(new Object[]{value}, new String[]{type.getName()});
    }

    public TypedArguments(Object[] values, String[] types) {
        this.values = values;
        this.types = types;
    }

    public Object[] getValues() {
        return values;
    }

    public String[] getTypes() {
        return types;
    }

    public TypedArguments withArgument(Object value, String type) {
        return new TypedArguments(appendElement(values, value), (String[]) appendElement(types, type));
    }

    private Object[] appendElement(Object[] array, Object element) {
        List list = new ArrayList(Arrays.asList(array));
        list.add(element);

        // The given array is one element too short, so toArray allocates a new array of the same
        // runtime type, which keeps the String[] cast in withArgument valid.
        return list.toArray(array);
    }
}
