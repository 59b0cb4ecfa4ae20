/*
 * Base for heap items that are arrays, giving each one the fixed "element" label and a display
 * name built from its type name. Subclasses supply raw reads of elements, chars and bytes, while
 * getElementSize gives the bytes per slot from the object type. The static readElements helpers
 * decode up to MAX_ELEMENTS values from an event or dump reader into a list. isTruncated reports
 * when a primitive array exceeds that cap.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.snapshot.ClassDescLookup;
import java.io.IOException;
import java.util.ArrayList;

public abstract class ArrayElement extends HeapItem {

    /**
     * Number of slots in the array; getArrayLength and getElementCount both return it.
     */
    protected int elementCount;

    /**
     * Cap shared by readElements and isTruncated.
     */
    public static final int MAX_ELEMENTS = 10000;

    /**
     * One shared label that getStyledName returns for every element.
     */
    private static final StyledName ELEMENT_LABEL = new StyledName("element");

    public abstract long readElement(DataCursor cursor, int idSize, long position)
            throws IOException;

    public abstract char[] readChars(int start, int length);

    public abstract byte[] readBytes(int start, int length);

    public ArrayElement(ClassDescLookup classDescLookup) {
        super(classDescLookup);
    }


    @Override
    public String getName(ObjectInfo objectInfo, boolean smart)
    {
        return "element";
    }

    @Override
    public StyledName describe(ObjectInfo objectInfo, boolean smart)
    {
        return new StyledName("element", "element of " + getTypeName());
    }

    @Override
    public StyledName getStyledName(ObjectInfo objectInfo, boolean asClassName, boolean smart)
    {
        return ELEMENT_LABEL;
    }

    @Override
    public String getDisplayName(boolean asClassName)
    {
        if (asClassName) {
            // Wraps the type name in braces with a ":bold" suffix, so a type name X gives
            // {X:bold}.
            return '{' + getTypeName() + ":bold}";
        }
        return getTypeName();
    }

    public final int getElementSize()
    {
        int result;
        // Object slots hold ids, so their width is the dump's id size; primitives use their JVM
        // width, and any other object type throws.
        switch (objectType) {
            case OBJECT_ARRAY:
                result = classDescLookup.getIdSize();
                break;
            case BOOLEAN_ARRAY:
            case BYTE_ARRAY:
                result = 1;
                break;
            case CHAR_ARRAY:
            case SHORT_ARRAY:
                result = 2;
                break;
            case DOUBLE_ARRAY:
            case LONG_ARRAY:
                result = 8;
                break;
            case FLOAT_ARRAY:
            case INT_ARRAY:
                result = 4;
                break;
            default:
                throw new RuntimeException("unknown type " + objectType);
        }
        return result;
    }

    public static int readElements(DumpReader dumpReader, ArrayList<Object> elements, HeapObjectType type, int numElements)
            throws IOException {
        // DumpReader is passed to the AgentEvent overload, so it reads with the same loop, using
        // the reader's own id size.
        return readElements(dumpReader, dumpReader.getIdSize(), elements, type, numElements);
    }

    // Reads at most MAX_ELEMENTS values; the remainder is summarized by a trailing text entry.
    public static int readElements(AgentEvent event, int idSize, ArrayList<Object> elements, HeapObjectType type, int numElements)
            throws IOException {
        int numRead = numElements;
        // Example: numElements 12500 reads 10000 values, appends the text "2500 more elements" and
        // returns 10000; the other 2500 values are left unread in the event.
        if (numRead > MAX_ELEMENTS) {
            numRead = MAX_ELEMENTS;
        }

        for (int i = 0; i < numRead; i++) {
            // Each value is boxed; a type outside the listed array kinds adds null for that slot.
            Object value = null;
            switch (type) {
                case OBJECT_ARRAY:
                    Long id = event.readId(idSize);
                    value = id;
                    break;
                case BOOLEAN_ARRAY:
                    value = event.readBoolean();
                    break;
                case BYTE_ARRAY:
                    value = event.readByte();
                    break;
                case CHAR_ARRAY:
                    value = event.readChar();
                    break;
                case SHORT_ARRAY:
                    value = event.readShort();
                    break;
                case INT_ARRAY:
                    value = event.readInt();
                    break;
                case FLOAT_ARRAY:
                    value = event.readFloat();
                    break;
                case LONG_ARRAY:
                    value = event.readLong();
                    break;
                case DOUBLE_ARRAY:
                    value = event.readDouble();
                    break;
            }

            elements.add(value);
        }

        if (numElements > numRead) {
            elements.add(Integer.valueOf(numElements - numRead) + " more elements");
        }

        return numRead;
    }

    public int getElementCount() {
        return elementCount;
    }

    public int getArrayLength() {
        return elementCount;
    }

    public boolean isTruncated() {
        // Object arrays never count as truncated: 10001 ints give true, while 10001 object ids
        // give false.
        return (elementCount > MAX_ELEMENTS) && (objectType != HeapObjectType.OBJECT_ARRAY);
    }
}
