package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Byte;
import net.sf.retrotranslator.runtime.java.lang._Character;
import net.sf.retrotranslator.runtime.java.lang._Double;
import net.sf.retrotranslator.runtime.java.lang._Float;
import net.sf.retrotranslator.runtime.java.lang._Integer;
import net.sf.retrotranslator.runtime.java.lang._Long;
import net.sf.retrotranslator.runtime.java.lang._Short;

/**
 * An array dump stores the length and data of an array.
 * <p/>
 * For example, consider this piece of Java code:
 * <p/>
 * <pre>
 *    int[] counts = {5, 4, 3, 2, 1};
 * </pre>
 * <p/>
 * This will result in an array dump being produced, where
 * <ul><li>the array class is <code>int[]</code>
 * <li>the element count is 5
 * <li>the element size is 4 bytes, as the element type is <code>int</code>
 * </ul>
 *
 * @see InstanceDump
 * @see ProfilingEvent
 */
public abstract class ArrayDump extends HeapItem {

    public static final int INLINE_LIMIT = 1001;

    /**
     * Maximum number of elements to read from the heap dump.
     */
    public final static int MAX_ELEMENTS = 10000;

    protected int elementCount;

    public ArrayDump(ClassLookup<ClassInfo> classLookup, ArrayClassInfo arrayClass) {
        super(classLookup, arrayClass);
    }

    /**
     * Returns <code>true</code> if this array holds references, and at least one of them is not
     * <code>0</code> (null).
     */
    public boolean hasNonNullReferences() {
        // Only object arrays can report references; every primitive array falls through to false.
        if (getType() == FieldType.OBJECT) {
            // An object array whose data was never read is treated as possibly holding references,
            // so it reports true without looking.
            if (hasNoData()) {
                return true;
            }

            // Object element data holds Long ids as filled by readValues, so the double cast
            // through the raw type only satisfies the compiler.
            ArrayList<Long> data = (ArrayList<Long>) (ArrayList) getData();
            for (Long l : data) {
                // Comparing the unboxed value against 0 is what counts as null here; a null list
                // entry would throw on unboxing.
                if (l != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public String describe(ProfilingEvent event) {
        return "element";
    }

    public DisplayName getLink(ProfilingEvent event, boolean showDeclaringClass) {
        return new DisplayName("element", "element of " + getTypeName());
    }

    public DisplayName getLinkStyle(ProfilingEvent event, boolean showFieldName, boolean showDeclaringClass) {
        return ELEMENT_LABEL;
    }

    public abstract long readSlot(CommandWriter writer, int index, long snapshotId) throws IOException;

    /**
     * Returns the number of elements in the array.
     */
    public int getElementCount() {
        return elementCount;
    }

    public abstract char[] readChars(int offset, int count);

    public int getSize() {
        return elementCount;
    }

    /**
     * Returns <code>true</code> for non-object arrays with more than MAX_ELEMENTS elements.
     */
    public boolean isLargeArray() {
        // Object arrays are never large, however many elements they hold; only primitive arrays
        // past MAX_ELEMENTS count.
        return elementCount > MAX_ELEMENTS && type != FieldType.OBJECT;
    }

    /**
     * Bytes per element on the wire; object ids take the reader's id size, so their width depends
     * on the dump.
     */
    protected final int getValueSize() {
        switch (type) {
            case OBJECT:
                return reader.getIdSize();
            case BYTE:
            case BOOLEAN:
                return 1;
            case SHORT:
            case CHAR:
                return 2;
            case INT:
            case FLOAT:
                return 4;
            case LONG:
            case DOUBLE:
                return 8;
            default:
                throw new RuntimeException("unknown type " + type);
        }
    }

    private final static DisplayName ELEMENT_LABEL = new DisplayName("element");

    /**
     * Reads at most MAX_ELEMENTS values and returns how many were read. With elemNum 12000, 10000
     * values are read and one extra entry "2000 more elements" is appended, so values grows by
     * 10001.
     */
    public static int readValues(CommandReader reader, ArrayList<Object> values, FieldType type, int elemNum) throws IOException {
        int count = elemNum;
        if (count > MAX_ELEMENTS) {
            count = MAX_ELEMENTS;
        }

        // The caller must skip any elements past count on the stream itself, because this loop
        // never consumes them.
        for (int i = 0; i < count; i++) {
            // A type not listed below adds null and reads no bytes, which would misalign the next
            // read.
            Object value = null;
            switch (type) {
                case OBJECT:
                    long objectId = reader.readId();
                    value = _Long.valueOf(objectId);
                    break;
                case BYTE:
                    value = _Byte.valueOf(reader.readByte());
                    break;
                case SHORT:
                    value = _Short.valueOf(reader.readShort());
                    break;
                case INT:
                    value = _Integer.valueOf(reader.readInt());
                    break;
                case LONG:
                    value = _Long.valueOf(reader.readLong());
                    break;
                case CHAR:
                    value = _Character.valueOf(reader.readChar());
                    break;
                case FLOAT:
                    value = _Float.valueOf(reader.readFloat());
                    break;
                case DOUBLE:
                    value = _Double.valueOf(reader.readDouble());
                    break;
                case BOOLEAN:
                    value = reader.readBoolean();
                    break;
            }

            values.add(value);
        }

        // The trailing entry is a String, so code reading values back must not assume every entry
        // is a boxed number.
        if (elemNum > count) {
            values.add((elemNum - count) + " more elements");
        }

        return count;
    }

    /**
     * Return a string that describes the summary of the dump.
     *
     * @param bold True, if the returned string should be displayed in bold.
     * @return The summary as string.
     */
    public String getSummary(boolean bold) {
        if (bold) {
            return "{" + getTypeName() + ":bold}";
        } else {
            return getTypeName();
        }
    }
}
