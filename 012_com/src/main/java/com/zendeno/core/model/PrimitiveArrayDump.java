/*
 * Reads the body of an array object from a stream into the inherited values list, one boxed
 * element per slot. The kind returned by getKind decides which reader call each element uses, and
 * object arrays hold their element IDs as Long values. Primitive arrays longer than the limit are
 * cut off and end with a text entry giving the number of skipped elements, while object arrays are
 * always read in full. hasContent then looks only at object arrays for a nonzero ID.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.HeapObjectRef;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Byte;
import net.sf.retrotranslator.runtime.java.lang._Character;
import net.sf.retrotranslator.runtime.java.lang._Double;
import net.sf.retrotranslator.runtime.java.lang._Float;
import net.sf.retrotranslator.runtime.java.lang._Integer;
import net.sf.retrotranslator.runtime.java.lang._Long;
import net.sf.retrotranslator.runtime.java.lang._Short;

/**
 * An object dump of an array. Primitive arrays are cut off after a maximum number of elements.
 *
 */
public class PrimitiveArrayDump extends Node {

    private static final int MAX_ELEMENTS = 10000;

    public PrimitiveArrayDump(Map<Long,ClassInfo> classMap, HeapObjectRef heapItem) {
        super(classMap, heapItem);
    }

    /**
     * {@inheritDoc}
     */
    protected void readBody(DataReader i) throws IOException {
        TypeTag type = getKind();

        // Object arrays always carry their elements; for other kinds a boolean in the stream says
        // whether element values follow, and if it is false the values list gets no entries.
        extended = true;
        if (type != TypeTag.OBJECT_ARRAY) {
            extended = i.readBoolean();
        }
        int length = i.readInt();
        // Example: an INT_ARRAY of length 12000 reads 10000 elements and then adds "2000 more
        // elements", while an OBJECT_ARRAY of the same length reads all 12000.
        int reallyRead = (length > MAX_ELEMENTS && type != TypeTag.OBJECT_ARRAY) ? MAX_ELEMENTS : length;
        if (extended) {
            for (int j = 0; j < reallyRead; j++) {
                Object element = null;
                if (type == TypeTag.OBJECT_ARRAY) {
                    element = _Long.valueOf(i.readId());
                }
                else if (type == TypeTag.BOOLEAN_ARRAY) {
                    element = Boolean.valueOf(i.readBoolean());
                }
                else if (type == TypeTag.BYTE_ARRAY) {
                    element = _Byte.valueOf(i.readByte());
                }
                else if (type == TypeTag.CHAR_ARRAY) {
                    element = _Character.valueOf(i.readChar());
                }
                else if (type == TypeTag.SHORT_ARRAY) {
                    element = _Short.valueOf(i.readShort());
                }
                else if (type == TypeTag.INT_ARRAY) {
                    element = _Integer.valueOf(i.readInt());
                }
                else if (type == TypeTag.LONG_ARRAY) {
                    element = _Long.valueOf(i.readLong());
                }
                else if (type == TypeTag.FLOAT_ARRAY) {
                    element = _Float.valueOf(i.readFloat());
                }
                else if (type == TypeTag.DOUBLE_ARRAY) {
                    element = _Double.valueOf(i.readDouble());
                }
                values.add(element);
            }
            if (length > reallyRead) {
                values.add(new StringBuffer().append(length - reallyRead).append(" more elements").toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasContent() {

        TypeTag type = getKind();
        if (type != TypeTag.OBJECT_ARRAY) {
            return false;
        }

        // Values of an object array are all Long IDs, so the cast holds; an ID of 0 counts as no
        // reference, and an empty array returns false.
        for (Iterator j = values.iterator(); j.hasNext(); ) {
            final long reference = ((Long) j.next()).longValue();
            if (reference != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String describeMember(int idx, ReferenceKind type) {
        // The label depends only on the index, so index 3 gives "element #3" whatever the
        // reference kind.
        return new StringBuffer().append("element #").append(idx).toString();
    }
}
