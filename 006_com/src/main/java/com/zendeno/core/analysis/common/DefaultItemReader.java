package com.zendeno.core.analysis.common;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

/**
 * Array record of the object store. The common header (class address, id, object id, shallow size,
 * allocation time) is read on load; the body is a value flag (absent for object arrays, which always
 * carry their ids), the element count and the elements, which are read later from dumpOffset.
 */
public class DefaultItemReader extends ArrayElement {

    public DefaultItemReader() {
        super(null, null);
    }

    @Override
    public void loadValues(HeapAnalysis analysis, ObjectSink sink, boolean scan, ObjectHeader header) throws IOException {
        // Same header layout as the instance records of ReferenceNode.
        stream = analysis.getObjectStore();
        classId = analysis.mapAddress(stream.readCompactLong());
        id = stream.readCompactLong();
        retainedSizeValue = stream.readCompactLong();
        shallowSize = stream.readInt();
        allocationTime = stream.readInt();
        readItems(sink, scan);
    }

    /**
     * Leaves the stream just past the array body. Object arrays report each element id to the sink,
     * other arrays report no references and skip their values. dumpOffset is recorded before the
     * value flag, so readBody, readValue and toChars can seek back to it.
     */
    protected void readItems(ObjectSink sink, boolean scan) throws IOException {
        loaded = false;
        dumpOffset = stream.getPosition();
        HeapItemType type = getKind();
        marked = true;
        if (type != HeapItemType.OBJECT_ARRAY) {
            marked = stream.readBoolean();
        }
        totalCount = stream.readInt();
        if (marked) {
            int count = totalCount;
            // Primitive arrays keep at most MAX_ELEMENTS values; the skip below advances by exactly
            // this many elements.
            if (count > MAX_ELEMENTS && type != HeapItemType.OBJECT_ARRAY) {
                count = MAX_ELEMENTS;
            }
            if (sink != null && type == HeapItemType.OBJECT_ARRAY) {
                sink.onReference(this, count);
                for (int i = 0; i < count; i++) {
                    sink.onObject(this, stream.readId(), false, -1);
                }
            } else {
                if (sink != null) {
                    sink.onReference(this, 0);
                }
                stream.skipBytes(count * getElementSize());
            }
        } else if (sink != null) {
            sink.onReference(this, 0);
        }
    }

    @Override
    protected void readBody(DataReader in, int version) throws IOException {
        HeapItemType type = getKind();
        // Object arrays carry no value flag, so their values are always present.
        marked = true;
        if (type != HeapItemType.OBJECT_ARRAY) {
            marked = in.readBoolean();
        }
        totalCount = in.readInt();
        if (marked) {
            readElements(in, references, type, totalCount);
        }
    }

    /**
     * Copies count elements starting at element offset to the writer, as raw bytes. Returns the
     * number of elements copied, or -1 when the array has no stored values.
     */
    @Override
    public long readValue(DataWriter out, int offset, long count) throws IOException {
        if (!marked) {
            return -1L;
        }
        int available = totalCount;
        if (available > MAX_ELEMENTS && type != HeapItemType.OBJECT_ARRAY) {
            available = MAX_ELEMENTS;
        }
        // An offset past the stored values copies nothing instead of a negative length.
        long copied = Math.max(0L, Math.min(count, available - offset));
        stream.seek(elementOffset(offset));
        long remaining = copied * getElementSize();
        byte[] buffer = new byte[(int) Math.min(remaining, 8192)];
        while (remaining > 0) {
            int chunk = (int) Math.min(remaining, buffer.length);
            stream.readFully(buffer, 0, chunk);
            out.write(buffer, 0, chunk);
            remaining -= chunk;
        }
        return copied;
    }

    /**
     * length is a number of chars, not an end index.
     */
    @Override
    public char[] toChars(int start, int length) {
        if (!marked) {
            return null;
        }
        char[] chars = new char[length];
        stream.seek(elementOffset(start));
        for (int i = 0; i < chars.length; i++) {
            chars[i] = stream.readChar();
        }
        return chars;
    }

    /**
     * Element data follows the 4-byte count and, for primitive arrays only, the 1-byte value flag.
     */
    protected long elementOffset(int index) {
        return dumpOffset + 4 + (type == HeapItemType.OBJECT_ARRAY ? 0 : 1) + (long) index * getElementSize();
    }
}
