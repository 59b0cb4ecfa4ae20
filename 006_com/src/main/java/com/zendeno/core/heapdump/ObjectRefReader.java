/*
 * Reads the element ids of object-array records from the object store and hands other kinds to the
 * superclass. From version 31 each element is led by a positive int and a non-positive int ends
 * the list; earlier each is led by a true boolean and false ends it. readItems sets dumpOffset at
 * the first entry so readValue can later seek back and copy the entries to a DataWriter, while
 * readBody collects them into references.
 */
package com.zendeno.core.heapdump;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.analysis.common.DefaultItemReader;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public class ObjectRefReader extends DefaultItemReader
{
    /**
     * Element count from the array header in version 31 and later, or -1 for older dumps;
     * getLength returns it for object arrays.
     */
    private int length;

    @Override
    protected void readBody(DataReader inputStream, int index) throws IOException {

        HeapItemType type = getKind();
        boolean version3 = (stream.getAnalysis().getVersion() >= 31);

        if(type == HeapItemType.OBJECT_ARRAY) {

            // Before version 31 the loop also stops once 10000 ids are held, so references and
            // totalCount top out at 10000.
            while((version3 && stream.readInt() > 0) || (!version3 && stream.readBoolean() && references.size() < 10000)) {

                references.add(stream.readId());
            }

            totalCount = references.size();
        }
        else
            super.readBody(inputStream, index);
    }

    @Override
    public long readValue(DataWriter dataWriter, int chunkSize, long lastId) throws IOException {

        if(getKind() == HeapItemType.OBJECT_ARRAY) {

            stream.seek(dumpOffset);

            boolean version3 = (stream.getAnalysis().getVersion() >= 31);

            if(version3) {

                int index;

                // Example: entries 3, idA, 7, idB, 0 write 3, idA, 7, idB and stop at the 0.
                while((index = stream.readInt()) > 0) {

                    dataWriter.writeInt(index);
                    dataWriter.writeId(stream.readId());
                }
            }
            else {

                while(stream.readBoolean())
                    dataWriter.writeId(stream.readId());
            }

            return -1;
        }
        else
            return super.readValue(dataWriter, chunkSize, lastId);
    }

    @Override
    protected void readItems(ObjectSink sink, boolean mainThread) throws IOException {

        if(getKind() == HeapItemType.OBJECT_ARRAY) {

            boolean version3 = (stream.getAnalysis().getVersion() >= 31);

            if(version3) {
                length = stream.readInt();
            }
            else {
                length = -1;
            }

            loaded = false;
            dumpOffset = stream.getPosition();
            totalCount = 0;

            // With no sink and off the main thread, entries are only counted and skipped, and the
            // scan stops at 1000, so totalCount never exceeds 1000 here.
            if(sink == null && !mainThread) {
                while((version3 && stream.readInt() > 0) || (!version3 && stream.readBoolean())) {
                    if(totalCount < 1000) {
                        totalCount++;
                        stream.skipBytes(stream.getIdSize());
                    }
                    else
                        break;
                }
            }
            else {

                if(sink != null) {
                    sink.onReference(this, -1);
                }

                while((version3 && stream.readInt() > 0) || (!version3 && stream.readBoolean())) {

                    totalCount++;

                    if(sink != null)
                        sink.onObject(this, stream.readId(), false, -1);
                    else
                        stream.skipBytes(stream.getIdSize());
                }
            }
        }
        else {

            // Non-array records start with an int that must be consumed before the superclass
            // parses; a positive one replaces shallowSize, zero or less keeps it.
            int augmentedLength = stream.readInt();

            if(augmentedLength > 0)
                shallowSize = augmentedLength;

            super.readItems(sink, mainThread);
        }
    }

    @Override
    public int getLength() {
        return (type == HeapItemType.OBJECT_ARRAY) ? length : super.getLength();
    }
}
