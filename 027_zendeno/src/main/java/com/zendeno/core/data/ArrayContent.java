/*
 * Represents the contents of a heap array and turns them into values and references for the rest
 * of the data model. The static readElements decodes raw elements from a DataReader into boxed
 * values according to a TypeTag, and caps how many primitive elements it reads. The instance
 * methods work on the id list returned by getReferences, and only for object arrays. In that list
 * zero marks an empty slot. elementSize gives the byte width of one element for each array kind.
 */
package com.zendeno.core.data;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Byte;
import net.sf.retrotranslator.runtime.java.lang._Character;
import net.sf.retrotranslator.runtime.java.lang._Double;
import net.sf.retrotranslator.runtime.java.lang._Float;
import net.sf.retrotranslator.runtime.java.lang._Integer;
import net.sf.retrotranslator.runtime.java.lang._Long;
import net.sf.retrotranslator.runtime.java.lang._Short;

public abstract class ArrayContent extends HeapItemDump {
    /** maximum number of primitive elements read at once */
    protected final static int MAX_ELEMENTS_PER_READ = 10000;

    public ArrayContent(HeapIndex<ClassData> heapIndex, HeapObjectRef heapObjectRef) {
        super(heapIndex, heapObjectRef);
    }

    /**
     * True only for an object array that holds at least one nonzero id. Primitive arrays and
     * arrays whose slots are all zero are not expandable.
     */
    public boolean isExpandable() {
        if (getKind() == TypeTag.OBJECT_ARRAY) {
            for (Iterator it = getReferences().iterator(); it.hasNext();) {
                Long referenceValue = (Long) it.next();
                if (referenceValue.longValue() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public String describeFor(HeapRef ref) {
        return "element";
    }

    public String formatValue(HeapRef ref, boolean details) {
        return "element of " + getDescription();
    }

    public String formatReference(HeapRef ref, boolean details, boolean isInstances) {
        return "element";
    }

    public String formatKind(boolean markup) {
        if (markup)
            return "{" + getDescription() + ":bold}";
        return getDescription();
    }

    /**
     * Byte width of one element: reference slots take the reader's word size, and primitives take
     * their fixed Java width. A kind outside the nine array tags ends in a RuntimeException.
     */
    protected final int elementSize() {
        switch (kind) {
            case OBJECT_ARRAY:
                return reader.getWordSize();
            case BOOLEAN_ARRAY:
                return 1;
            case BYTE_ARRAY:
                return 1;
            case CHAR_ARRAY:
                return 2;
            case SHORT_ARRAY:
                return 2;
            case INT_ARRAY:
                return 4;
            case FLOAT_ARRAY:
                return 4;
            case LONG_ARRAY:
                return 8;
            case DOUBLE_ARRAY:
                return 8;
        }
        throw new RuntimeException(new StringBuffer().append("unknown type ").append(kind).toString());
    }

    /**
     * Adds one CLASS_ARRAY_CONTENT reference for each slot whose id equals targetId. Each entry
     * carries this array's own id, the slot index and this object as hint, so a target stored in
     * three slots yields three entries. Non-object arrays add nothing.
     */
    public void collectRefs(long targetId, List<ExtendedHeapRef> collector) {
        if (kind == TypeTag.OBJECT_ARRAY) {
            List<Object> elements = getReferences();
            for (int i = 0; i < elements.size(); i++) {
                Long ref = (Long) elements.get(i);
                if (ref.longValue() == targetId) {
                    collector.add(new ExtendedHeapRef(ReferenceKind.CLASS_ARRAY_CONTENT, _Long.valueOf(objectId), i, this));
                }
            }
        }
    }

    /**
     * Reads up to count elements; primitive arrays are capped at MAX_ELEMENTS_PER_READ, while
     * object arrays are always read whole. For an INT_ARRAY with count 25000 it reads 10000 ints,
     * appends the String "15000 more elements" and returns 10000, and the other 15000 values stay
     * unread in the stream. The collector can therefore end with a String after the boxed values.
     */
    public static int readElements(DataReader in, ArrayList<Object> collector, TypeTag type, int count) throws IOException {
        int actualCount = count;
        if (actualCount > MAX_ELEMENTS_PER_READ && type != TypeTag.OBJECT_ARRAY)
            actualCount = MAX_ELEMENTS_PER_READ;
        for (int i = 0; i < actualCount; i++) {
            Object value = null;
            switch (type) {
                case OBJECT_ARRAY:
                    value = _Long.valueOf(in.readId());
                    break;
                case BOOLEAN_ARRAY:
                    value = Boolean.valueOf(in.readBoolean());
                    break;
                case BYTE_ARRAY:
                    value = _Byte.valueOf(in.readByte());
                    break;
                case CHAR_ARRAY:
                    value = _Character.valueOf(in.readChar());
                    break;
                case SHORT_ARRAY:
                    value = _Short.valueOf(in.readShort());
                    break;
                case INT_ARRAY:
                    value = _Integer.valueOf(in.readInt());
                    break;
                case FLOAT_ARRAY:
                    value = _Float.valueOf(in.readFloat());
                    break;
                case LONG_ARRAY:
                    value = _Long.valueOf(in.readLong());
                    break;
                case DOUBLE_ARRAY:
                    value = _Double.valueOf(in.readDouble());
                    break;
            }
            collector.add(value);
        }
        if (count > actualCount)
            collector.add(new StringBuffer().append(count - actualCount).append(" more elements").toString());
        return actualCount;
    }

}
