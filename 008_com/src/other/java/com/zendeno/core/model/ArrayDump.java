/*
 * Base for heap array dumps. Subclasses supply element writing and character extraction. This
 * class derives the element width from the array type tag, reads elements into a list up to a cap,
 * and labels every reference out of the array as "element". readElements returns how many values
 * it actually consumed, while elementCount keeps the declared length, so a capped read can be told
 * apart from a full one.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.TypeTag;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ArrayDump extends HeapItemDump {

    public static final int SAMPLE_LIMIT = 1001;

    public static final int LARGE_ARRAY_LIMIT = 10000;

    protected int elementCount;

    /**
     * Shared label that findReferenceExt returns, so every call yields the same instance whatever
     * the context or flags.
     */
    private static final SortableLabel ELEMENT_LABEL = new SortableLabel("element");

    public abstract long writeValue(CommMessage message, int index, long value) throws IOException;
    public abstract char[] getChars(int offset, int count);

    public ArrayDump(LongKeyedMap<CallNodeData> map, TypedRef ti) {
        super(map, ti);
    }

    @Override
    public boolean isLeaf() {
        if (getType() == TypeTag.OBJECT_ARRAY) {
            if (hasNoData()) {
                return true;
            }

            for (Long reference : (ArrayList<Long>) (ArrayList) getData()) {
                if (reference != 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public String getRefName(ItemContext context) {
        return "element";
    }

    @Override
    public SortableLabel findReference(ItemContext context, boolean showDeclaringClass) {
        // Unlike findReferenceExt, this builds a new label on each call, and its display text
        // carries the array's class name.
        return new SortableLabel("element", "element of " + getClassName());
    }

    @Override
    public SortableLabel findReferenceExt(ItemContext context, boolean toString, boolean showDeclaringClass) {
        return ELEMENT_LABEL;
    }

    @Override
    public String getReferenceLabel(boolean longVersion) {
        if (longVersion)
            return "{" + getClassName() + ":bold}";
        else
            return getClassName();
    }

    /**
     * Bytes per element for the current type tag. Object arrays take the stream's id size, so
     * their width depends on the dump rather than on a fixed constant. Any non-array tag throws.
     */
    protected final int getElementSize() {
        switch (type) {
            case OBJECT_ARRAY:
                return stream.getIdSize();
            case BOOLEAN_ARRAY:
            case BYTE_ARRAY:
                return 1;
            case CHAR_ARRAY:
            case SHORT_ARRAY:
                return 2;
            case FLOAT_ARRAY:
            case INT_ARRAY:
                return 4;
            case DOUBLE_ARRAY:
            case LONG_ARRAY:
                return 8;
            default:
                throw new RuntimeException("unknown type " + type);
        }
    }

    /**
     * The input must sit at the first element. Only readCount values are consumed, so for a longer
     * array the remaining element bytes are left unread in the stream.
     */
    public static int readElements(ProfilerDataInput in, ArrayList<Object> data, TypeTag type, int count) throws IOException {
        // at most LARGE_ARRAY_LIMIT elements are read, the rest is summarized as a text entry
        int readCount = count;
        if (readCount > LARGE_ARRAY_LIMIT)
            readCount = LARGE_ARRAY_LIMIT;

        for (int i = 0; i < readCount; ++i) {
            // For a tag that matches none of the cases, nothing is read from the input and a null
            // is added for that slot.
            Object value = null;
            switch (type) {
                case OBJECT_ARRAY:
                    value = in.readId();
                    break;
                case BOOLEAN_ARRAY:
                    value = in.readBoolean();
                    break;
                case BYTE_ARRAY:
                    value = in.readByte();
                    break;
                case CHAR_ARRAY:
                    value = in.readChar();
                    break;
                case SHORT_ARRAY:
                    value = in.readShort();
                    break;
                case FLOAT_ARRAY:
                    value = in.readFloat();
                    break;
                case DOUBLE_ARRAY:
                    value = in.readDouble();
                    break;
                case INT_ARRAY:
                    value = in.readInt();
                    break;
                case LONG_ARRAY:
                    value = in.readLong();
                    break;
            }
            data.add(value);
        }

        if (count > readCount) {
            // With count 10005 the list gets 10000 values followed by the string "5 more
            // elements", so one trailing entry is a String rather than an element value.
            data.add(count - readCount + " more elements");
        }

        return readCount;
    }

    public int getElementCount() {
        return elementCount;
    }

    public int getCount() {
        return elementCount;
    }

    /**
     * Only primitive arrays count as large, so an object array of any length gives false. The
     * comparison is strict, so exactly 10000 elements still gives false.
     */
    public boolean isLargeArray() {
        return elementCount > LARGE_ARRAY_LIMIT && type != TypeTag.OBJECT_ARRAY;
    }
}
