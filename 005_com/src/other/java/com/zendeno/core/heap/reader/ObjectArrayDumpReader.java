/*
 * Reads object array records whose element ids are each preceded by a marker. At id size 31 or
 * more the marker is an int, and the list ends at one that is not positive; below that it is a
 * boolean, and the list ends at false. Records of other types defer to the base reader, which is
 * preceded by an array length read when the id size is below 41.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.base.AbstractRecordReader;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

public class ObjectArrayDumpReader extends AbstractRecordReader {

    /**
     * Set by readElements; it is -1 in the boolean encoding and is what getCount returns for
     * object arrays.
     */
    private int elementCount;

    @Override
    protected void readValues(DumpReader source, int idSize) throws IOException {
        if(getType() == HeapObjectType.OBJECT_ARRAY) {
            final boolean newlyFormat = cursor.getContext().getIdSize() >= 31;
            // Only the boolean encoding stops at 10,000 ids; the int encoding reads until its end
            // marker. itemCount is the number of ids kept.
            while(newlyFormat && cursor.readInt() > 0 || !newlyFormat && cursor.readBoolean() && values.size() < 10_000)
                values.add(cursor.readHeapId());
            itemCount = values.size();
        }
        else super.readValues(source, idSize);
    }

    @Override
    public long writeElements(DataCursor output, int limit, long inObjectId) throws IOException {
        if(getType() == HeapObjectType.OBJECT_ARRAY) {
            // This rewinds to the startPosition set by readElements, so readElements must run
            // first. The int markers are copied to output but the booleans are not.
            cursor.setPosition(startPosition);
            final boolean newlyFormat = cursor.getContext().getIdSize() >= 31;
            if(newlyFormat) {
                for(int len = cursor.readInt(); len > 0; len = cursor.readInt()) {
                    output.writeInt(len);
                    output.writeId(cursor.readHeapId());
                }
            }
            else while(cursor.readBoolean())
                output.writeId(cursor.readHeapId());
            return -1;
        }
        else return super.writeElements(output, limit, inObjectId);
    }

    @Override
    protected void readElements(HeapAnalysis reader, FieldWriter writer, boolean skipFields) throws IOException {
        if(getType() == HeapObjectType.OBJECT_ARRAY) {
            final boolean newlyFormat = cursor.getContext().getIdSize() >= 31;
            // In the int encoding a leading int is read as elementCount before the list begins.
            if(newlyFormat) elementCount = cursor.readInt();
            else elementCount = -1;
            lazy = false;
            startPosition = cursor.getPosition();
            itemCount = 0;
            // With a writer each id is passed on; with skipFields each is skipped by the cursor's
            // id size. Otherwise counting stops at 1,000, leaving any remaining elements unread.
            if(writer != null || skipFields) {
                if(writer != null) writer.writeCount(this, -1);
                while(newlyFormat && cursor.readInt() > 0 || !newlyFormat && cursor.readBoolean()) {
                    itemCount++;
                    if(writer != null) writer.writeValue(this, cursor.readHeapId(), false, -1);
                    else cursor.skipBytes(cursor.getIdSize());
                }
            }
            else while((newlyFormat && cursor.readInt() > 0 || !newlyFormat && cursor.readBoolean()) && itemCount < 1_000) {
                itemCount++;
                cursor.skipBytes(cursor.getIdSize());
            }
        }
        else {
            if(reader.getIdSize() < 41) {
                int arrayLength = cursor.readInt();
                // Only a positive length is stored in idIndex; zero or a negative length leaves it
                // unchanged.
                if(arrayLength > 0) idIndex = arrayLength;
            }
            super.readElements(reader, writer, skipFields);
        }
    }

    @Override
    public int getCount() {
        if(type == HeapObjectType.OBJECT_ARRAY) return elementCount;
        else return super.getCount();
    }

}
