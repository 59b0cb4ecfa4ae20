/*
 * Reads an array record from a heap dump stream and serves its elements on demand. dumpTo reads
 * the record header, and readContents records where the element data starts, sets hasData and
 * elementCount, and either passes object references to a visitor or skips the elements. transferTo
 * and getChars later seek back to that recorded position, so dumpTo must run before them.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.model.ArrayDump;
import com.zendeno.core.data.TypeTag;

import java.io.IOException;

public class ArrayReader extends ArrayDump {

    public ArrayReader() {
        super(null, null);
    }

    /**
     * Reads an array record from the associated dump and then its contents.
     * @param dump the accessor to the dump we're reading from
     * @param visitor supplies methods that are invoked while reading this array. may be {@code null}.
     * @param backRef passed on to {@link #readContents(HeapVisitor, boolean)}
     */
    @Override
    public void dumpTo(HeapAccess dump, HeapVisitor visitor, boolean backRef) throws IOException {
        // The header fields are read in stream order: the id, the class id, the total size, then
        // two ints.
        stream = dump.openStream();
        id = dump.resolveId(stream.readId());
        classId = stream.readId();
        totalSize = stream.readId();
        shallowSize = stream.readInt();
        stackSerial = stream.readInt();
        readContents(visitor, backRef);
    }

    @Override
    protected void readData(ProfilerDataInput g) throws IOException {
        TypeTag type = getType();
        hasData = true;
        // Object arrays have no data flag and are treated as having elements, while primitive
        // arrays start with a boolean saying whether their elements were stored.
        if (type != TypeTag.OBJECT_ARRAY)
            hasData = g.readBoolean();
        elementCount = g.readInt();
        if (hasData) readElements(g, values, type, elementCount);
    }

    @Override
    public long transferTo(CommMessage message, int offset, long numElements) throws IOException {
        if (hasData) {
            // skip the element count and, for primitive arrays, the data flag
            stream.seek(dataOffset + 4 + (type == TypeTag.OBJECT_ARRAY ? 0 : 1)
                    + offset * getElementSize());
            // At most 10000 elements of a primitive array are served, the same limit readContents
            // uses when skipping.
            int numElementsAvailable = elementCount;
            if (numElementsAvailable > 10000 && type != TypeTag.OBJECT_ARRAY)
                numElementsAvailable = 10000;
            // The count is clamped to what remains after offset and is never below 0: with 12000
            // chars, an offset of 9990 and 50 requested, 10 are copied.
            long numToTransfer = Math.max(0, Math.min(numElements, numElementsAvailable - offset));
            com.zendeno.core.util.io.Transfer.copy(stream, message, numToTransfer * getElementSize());
            return numToTransfer;
        }
        // -1 tells the caller that the dump holds no element data for this array.
        return -1;
    }

    @Override
    public char[] getChars(int offset, int length) {
        char[] result = new char[length];
        stream.seek(dataOffset + 4 + (type == TypeTag.OBJECT_ARRAY ? 0 : 1) + offset * getElementSize());
        for (int i = 0; i < result.length; i++) {
            result[i] = stream.readChar();
        }
        return result;
    }

    protected void readContents(HeapVisitor visitor, boolean backRefs) throws IOException {
        partial = false;
        dataOffset = stream.position();
        TypeTag type = getType();
        hasData = true;
        if (type != TypeTag.OBJECT_ARRAY)
            hasData = stream.readBoolean();
        elementCount = stream.readInt();
        if (hasData) {
            // Only the first 10000 primitive elements are skipped, which leaves the stream just
            // after them.
            int numElementsAvailable = elementCount;
            if (numElementsAvailable > 10000 && type != TypeTag.OBJECT_ARRAY)
                numElementsAvailable = 10000;
            if (visitor != null && type == TypeTag.OBJECT_ARRAY) {
                // Only object arrays with a visitor report their elements, and each element id is
                // passed with false and -1 as the last two arguments.
                visitor.visitCount(this, numElementsAvailable);
                for (int i = 0; i < numElementsAvailable; i++) {
                    visitor.visitElement(this, stream.readId(), false, -1);
                }
            } else {
                if (visitor != null) {
                    // Visitors of primitive arrays are given a count of 0, because no element is
                    // reported to them.
                    visitor.visitCount(this, 0);
                }
                stream.skipBytes(numElementsAvailable * getElementSize());
            }
        } else {
            if (visitor != null) {
                visitor.visitCount(this, 0);
            }
        }
    }

}
