/*
 * Base for array objects in a heap model, adding the array length, uniform element labels,
 * per-type element sizes and preview reading of elements. readElements turns raw element values
 * from a stream into boxed objects, capped at MAX_PREVIEW_ELEMENTS. Subclasses supply the element
 * copying and writing. objectType and heapLayout come from the base class.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.analysis.reading.DataReader;
import com.zendeno.core.util.collections.maps.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ArrayElement extends BaseTreeModel
{
    /**
     * Upper bound on elements read for a preview.
     */
    public static final int MAX_PREVIEW_ELEMENTS = 10000;

    protected int length;
    private static final DisplayLabel ELEMENT_LABEL = new DisplayLabel("element");

    public ArrayElement(ClassLookup<ClassData> objectLookup, ClassItem classItem)
    {
        super(objectLookup, classItem);
    }

    /**
     * Every reference from an array to its elements is shown as "element", whatever the key.
     */
    @Override
    public String getReferenceName(DisplayKey key, boolean shortMode)
    {
        return "element";
    }

    @Override
    public DisplayLabel getReferenceLabel(DisplayKey key, boolean omitInstanceCheck)
    {
        return new DisplayLabel("element", "element of " + getClassName());
    }

    @Override
    public DisplayLabel getShortReferenceLabel(DisplayKey key, boolean omitInstanceCheck, boolean readMetadata)
    {
        return ELEMENT_LABEL;
    }

    @Override
    public String getDisplayName(boolean extended)
    {
        return extended ? "{" + getClassName() + ":bold}" : getClassName();
    }

    public abstract long readValue(AgentDataOutput out, int index, long id) throws IOException;

    public abstract char[] copyChars(int index, int length);

    public abstract byte[] copyBytes(int i, int length);

    /**
     * Bytes per element by array type. Object arrays use the heap layout's reference size, and any
     * other type throws.
     */
    public final int getElementSize()
    {
        switch (objectType)
        {
            case OBJECT_ARRAY:
                return heapLayout.getReferenceSize();
            case BOOLEAN_ARRAY:
            case BYTE_ARRAY:
                return 1;
            case CHAR_ARRAY:
            case SHORT_ARRAY:
                return 2;
            case INT_ARRAY:
            case FLOAT_ARRAY:
                return 4;
            case LONG_ARRAY:
            case DOUBLE_ARRAY:
                return 8;
            default:
                throw new RuntimeException("unknown type " + objectType);
        }
    }

    /**
     * Uses the reader's own id size for object array elements.
     */
    public static int readElements(DataReader dataReader, ArrayList<Object> elements, HeapObjectType type, int length) throws IOException
    {
        return readElements(dataReader, dataReader.getIdSize(), elements, type, length);
    }

    public static int readElements(AgentDataInput in, int idSize, ArrayList<Object> elements, HeapObjectType type, int length) throws IOException
    {
        // Reads at most MAX_PREVIEW_ELEMENTS values, and the stream is left after the last one
        // read. For example, a length of 12000 reads 10000 values.
        int n = length > MAX_PREVIEW_ELEMENTS ? MAX_PREVIEW_ELEMENTS : length;

        for (int i = 0; i < n; i++)
        {
            // For a type not listed below, a null is added and nothing is read.
            Object elem = null;
            switch (type)
            {
                case OBJECT_ARRAY:
                    elem = in.readIdOfSize(idSize);
                    break;
                case BOOLEAN_ARRAY:
                    elem = in.readBoolean();
                    break;
                case BYTE_ARRAY:
                    elem = in.readByte();
                    break;
                case CHAR_ARRAY:
                    elem = in.readChar();
                    break;
                case SHORT_ARRAY:
                    elem = in.readShort();
                    break;
                case INT_ARRAY:
                    elem = in.readInt();
                    break;
                case FLOAT_ARRAY:
                    elem = in.readFloat();
                    break;
                case LONG_ARRAY:
                    elem = in.readLong();
                    break;
                case DOUBLE_ARRAY:
                    elem = in.readDouble();
                    break;
            }
            elements.add(elem);
        }

        // When elements were left unread, a string such as "2000 more elements" is appended. The
        // list can therefore hold one more item than the count returned.
        if (length > n)
        {
            elements.add((length - n) + " more elements");
        }

        return n;
    }

    /**
     * Size and length both return the element count.
     */
    public int getSize()
    {
        return length;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * Only primitive arrays longer than the preview limit count as truncated; object arrays never
     * do.
     */
    public boolean isTruncated()
    {
        return length > MAX_PREVIEW_ELEMENTS && objectType != HeapObjectType.OBJECT_ARRAY;
    }
}
