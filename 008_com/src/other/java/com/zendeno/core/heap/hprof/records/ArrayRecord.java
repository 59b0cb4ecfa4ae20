/*
 * Reads one array record from the heap dump and later gives access to its elements. dumpTo
 * captures the snapshot's reader and the address, then readArrayContent records dataOffset,
 * element count, element kind and shallow size. It then either skips the elements or reports them
 * to a HeapVisitor. copyElements, readChars and readData all read through that captured stream, so
 * dumpTo must run before them.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.util.streams.StreamCopier;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heapdump.HprofUtils;
import com.zendeno.core.heap.hprof.tags.BasicTypes;
import com.zendeno.core.model.ArrayDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.comm.CommMessage;

import java.io.IOException;

public class ArrayRecord extends ArrayDump {

    public ArrayRecord() {
        super(null, null);
        // Cleared by dumpTo for one tag value, after which copyElements returns -1.
        loadData = true;
    }

    @Override
    public void dumpTo(HeapAccess snapshot,HeapVisitor writer, boolean resolveRefs) throws IOException {
		this.stream = snapshot.getReader();
        // Steps back one byte and re-reads it as the tag that decides loadData.
        stream.seek(stream.position() - 1);

        int addressType = stream.readUnsignedByte();
        if (addressType == 0xC3) {
            loadData = false;
        }

        address = stream.readId();
        stream.skipBytes(4);
        readArrayContent(writer);
	}

    protected void readArrayContent(HeapVisitor writer) throws IOException {
        needsResolve = false;

        // Marks the element-count field; copyElements and readChars add a header length to it to
        // reach the elements.
        dataOffset = stream.position();

        elementCount = stream.readInt();
        if (type == TypeTag.OBJECT_ARRAY) {
            // E.g. 3 elements with 8-byte ids: 12+8+8 = 28, rounded up to 32.
            shallowSize = (int)HprofUtils.roundUp(4 * elementCount + 8L + stream.idSize(),8L); // shallow size of array object

            id = stream.readId();

            if (writer == null) {
                stream.skipBytes(stream.idSize() * elementCount);
            }
            else {
                writer.visitStart(this, -1);
                for (int i=0; i < elementCount; i++) {
                    writer.visitElement(this, stream.readId(), false, -1);
                }
            }
        }
        else {
            id = 0;
            // The kind byte must be read before the size line, since getElementSize depends on
            // type.
            type = BasicTypes.toObjectKind(stream.readUnsignedByte());
            shallowSize = (int)HprofUtils.roundUp((long)getElementSize() * elementCount + 8L + stream.idSize(),8L); // shallow size of array object
            if (writer != null) {
                writer.visitStart(this, 0);
            }

            if (loadData) {
                stream.skipLong(getElementSize() * (long)elementCount);
            }
        }
    }

    @Override
    public long copyElements(CommMessage out, int index, long elementCount) throws IOException {

        // The header between dataOffset and the first element is the 4-byte count plus one id for
        // object arrays, or plus one kind byte otherwise.
        int headerLength = 4; // element count
        if (type == TypeTag.OBJECT_ARRAY) {
            headerLength += stream.idSize();
        }
        else {
            headerLength += 1;
        }

        if (loadData) {
            stream.seek(dataOffset + headerLength + index*getElementSize());

            // Copies no more than remain after index: 100 elements, index 90 and 20 requested copy
            // 10.
            long lengthToWrite = Math.min(elementCount,this.elementCount - index);
            StreamCopier.copy(stream, out, getElementSize() * lengthToWrite);
            return lengthToWrite;
        }
        else {
            return -1;
        }
    }

    @Override
    public char[] readChars(int index, int length) {
        char[] result = new char[length];
        int headerLength = 4; // element count
        if (type == TypeTag.OBJECT_ARRAY) {
            headerLength += stream.idSize();
        }
        else {
            headerLength += 1;
        }

        // Seeks past the same header as copyElements and reads length chars starting at index.
        stream.seek(dataOffset + headerLength + index*getElementSize());
        for (int i=0; i < result.length; i++) {
            result[i] = stream.readChar();
        }
        return result;
    }

    @Override
    protected void readData(ProfilerDataInput input) throws IOException {
        elementCount = stream.readInt();

        if (type == TypeTag.OBJECT_ARRAY) {
            id = stream.readId();
        }
        else {
            id = 0;
            type = BasicTypes.toObjectKind(stream.readUnsignedByte());
        }

        if (loadData) {
            // readElements returns how many elements it consumed; the rest are skipped so the
            // stream ends past all elementCount elements.
            int readLength = readElements(input, values, type, elementCount);
            if (elementCount > readLength) {
                stream.skipLong((long)getElementSize() * (elementCount - readLength));
            }
        }
    }

    @Override
    public boolean isLargeArray() {
        return false;
    }

}
