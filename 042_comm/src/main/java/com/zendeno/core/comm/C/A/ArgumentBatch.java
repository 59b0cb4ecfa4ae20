/*
 * Writes one filter argument as a key, a value, a filter type, an id and a name, after the entry
 * list that EntryBatch writes. typeCode and toText turn the key and value into wire form. typeCode
 * gives a small int for boxed scalars and boxed arrays. toText gives text, joining array elements.
 * read always throws, so this class is only written out and never read back.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.calltree.request.FilterType;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * Layout: the inherited entries, then the key's type code, key text, value text, the int from
 * type.getId(), the id via B, and the name.
 */
public class ArgumentBatch extends EntryBatch {

    /**
     * Written through both typeCode and toText, so its type code goes out as well as its text.
     */
    private Object key;
    /**
     * Written only as text, so its type is not sent.
     */
    private Object value;
    private FilterType type;
    private long id;
    private String name;

    /**
     * type must be non-null because write calls type.getId() on it.
     */
    public ArgumentBatch(Object key, Object value, FilterType type, long id,
            String name) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.id = id;
        this.name = name;
    }

    /**
     * The array becomes the key and the value stays null. Integer[]{1,2} writes type code 10, key
     * text "1,2", value text "", id 0 and an empty name.
     */
    public ArgumentBatch(Object[] values, FilterType type) {
        this(values, null, type, 0, null);
    }

    // Wire type code of a boxed value or boxed array, 0 for anything else
    private int typeCode(Object value) {
        if (value instanceof Long || value instanceof Long[]) {
            return 11;
        }
        if (value instanceof Integer || value instanceof Integer[]) {
            return 10;
        }
        if (value instanceof Short || value instanceof Short[]) {
            return 9;
        }
        if (value instanceof Byte || value instanceof Byte[]) {
            return 8;
        }
        if (value instanceof Double || value instanceof Double[]) {
            return 7;
        }
        if (value instanceof Float || value instanceof Float[]) {
            return 6;
        }
        if (value instanceof Character || value instanceof Character[]) {
            return 5;
        }
        if (value instanceof Boolean || value instanceof Boolean[]) {
            return 4;
        }
        return 0;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        // The inherited entry count and entries must come first, because the fields below are
        // appended after them.
        super.write(dataOutput);
        
        dataOutput.writeInt(typeCode(key));
        dataOutput.writeUTF(toText(key));
        dataOutput.writeUTF(toText(value));
        dataOutput.writeInt(type.getId());
        dataOutput.writeId(id);
        // A null name and an empty name both go out as "", so a reader cannot tell them apart.
        dataOutput.writeUTF(name == null ? "" : name);
    }

    /**
     * Turns null into "". Other non-arrays use toString(). Object arrays give their elements
     * joined in order, with null elements appended as "null".
     */
    private String toText(Object value) {
        if (value == null) {
            return "";
        }
        // Character arrays are joined with no separator, so {'a','b'} gives "ab" and not "a,b".
        // This check must stay ahead of the general Object[] case, which would add commas.
        if (value instanceof Character[]) {
            StringBuilder b = new StringBuilder();
            Object[] elements = (Object[]) value;
            for (Object element : elements) {
                b.append(element);
            }
            return b.toString();
        }
        if (value instanceof Object[]) {
            StringBuilder b = new StringBuilder();
            Object[] elements = (Object[]) value;
            // A comma goes only between elements, so {1,2,3} gives "1,2,3" and an empty array
            // gives "".
            for (int i = 0; i < elements.length; i++) {
                b.append(elements[i]);
                if (i < elements.length - 1) {
                    b.append(',');
                }
            }
            return b.toString();
        }
        // Primitive arrays are not Object[], so they end up here and use the array's own
        // toString().
        return value.toString();
    }
    
}
