/*
 * Holds the contents of a heap array and reads them from a data stream. readElements decodes at
 * most MAX_ELEMENTS values of the array's primitive or id type into a list. getElementSize gives
 * the byte width of one element for the same type. Subclasses supply readValue and toChars. The
 * reference label methods return fixed "element" text for any reference into the array.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Contents of an array in the heap.
 */
public abstract class ArrayElement extends HeapItemDump
{
    public static final int DISPLAY_LIMIT = 1001;
    /**
     * Cap on how many elements readElements decodes. isTruncated compares totalCount against it.
     */
    public static final int MAX_ELEMENTS = 10000;

    /**
     * Full element count of the array. Both getTotalCount and getLength return it, even when fewer
     * elements were actually read.
     */
    protected int totalCount;

    public ArrayElement(ClassLookup classNameMap, HeapItemClass classRef)
    {
        super(classNameMap, classRef);
    }

    public String describeReference(ReferenceDescriptor ref)
    {       
        return "element";
    }

    public Label referenceLabel(ReferenceDescriptor ref, boolean showShort)
    {
        return new Label("element", "element of " + getName());
    }

    public Label referenceStyle(ReferenceDescriptor ref, boolean showShort, boolean verbose)
    {
        return ELEMENT_TYPE;
    }

    public String getTitle(boolean bold)
    {
        if (bold)
        {
            // Wraps the name in {text:bold} markup, so a name of int[] becomes {int[]:bold}.
            return "{" + getName() + ":bold}";
        }
        else
        {
            return getName();
        }
    }

    /**
     * Object arrays use the stream's id size, so their width depends on the dump rather than being
     * fixed. Any type outside the nine array kinds throws.
     */
    protected final int getElementSize()
    {
        switch (type)
        {
            case OBJECT_ARRAY:
                return stream.getIdSize();
            case BYTE_ARRAY:
            case BOOLEAN_ARRAY:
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
                throw new RuntimeException("unknown type " + type);
        }
    }


    public static int readElements(DataReader in, ArrayList list, HeapItemType type, int totalCount) throws IOException
    {
        // Reads at most MAX_ELEMENTS values. For example, a totalCount of 12000 reads 10000 values
        // and then appends the string "2000 more elements" to the list.
        int count = totalCount;
        if (count > MAX_ELEMENTS)
        {
            count = MAX_ELEMENTS;
        }
        for (int i = 0; i < count; i++)
        {
            // A type not matched by the switch leaves element null, and that null is still added,
            // so the list keeps one entry per slot read.
            Object element = null;

            switch (type)
            {
                case OBJECT_ARRAY:
                    element = in.readId();
                    break;
                case BOOLEAN_ARRAY:
                    element = in.readBoolean();
                    break;
                case BYTE_ARRAY:
                    element = in.readByte();
                    break;
                case CHAR_ARRAY:
                    element = in.readChar();
                    break;
                case SHORT_ARRAY:
                    element = in.readShort();
                    break;
                case INT_ARRAY:
                    element = in.readInt();
                    break;
                case FLOAT_ARRAY:
                    element = in.readFloat();
                    break;
                case LONG_ARRAY:
                    element = in.readLong();
                    break;
                case DOUBLE_ARRAY:
                    element = in.readDouble();
                    break;
            }
            list.add(element);
        }
        if (totalCount > count)
        {
            list.add(totalCount - count + " more elements");
        }
        // Returns the number of values actually read, which can be smaller than totalCount.
        return count;
    }


    public abstract long readValue(DataWriter out, int index, long elementId) throws IOException;

    public int getTotalCount()
    {
        return totalCount;
    }

    public int getLength()
    {
        return totalCount;
    }

    public boolean isTruncated() {
        // Object arrays never count as truncated here, even when they are above MAX_ELEMENTS.
        return totalCount > MAX_ELEMENTS && type != HeapItemType.OBJECT_ARRAY;
    }

    public abstract char[] toChars(int startOffset, int length);


    private static final Label ELEMENT_TYPE = new Label("element"); // NOI18N
}
