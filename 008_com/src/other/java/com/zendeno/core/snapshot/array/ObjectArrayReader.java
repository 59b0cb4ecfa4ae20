/*
 * Reads object-array records, whose elements are stored as a flagged sequence of ids, and passes
 * every other kind to ArrayReader. From header version 31, each element is preceded by a positive
 * int and the list ends at a non-positive one. Before 31, each element is preceded by true and the
 * list ends at false. readContents runs during the scan and records dataOffset and the object
 * count, while readData and transferTo read the elements again later.
 */
package com.zendeno.core.snapshot.array;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.reader.ArrayReader;
import com.zendeno.core.data.TypeTag;

import java.io.IOException;

public class ObjectArrayReader extends ArrayReader {
    private int objectCount;

    @Override
    protected void readData(ProfilerDataInput in) throws IOException {
        TypeTag kind = getKind();

        // version210 stands for header version 31 or later.
        boolean version210 = stream.getHeader().getVersion() >= 31;
        if (kind == TypeTag.OBJECT_ARRAY) {
            while ((version210 && stream.readInt() > 0) || (!version210 && stream.readBoolean())) {
                // Before version 31, at most 10000 ids are loaded, so itemCount then reflects the
                // loaded list and not the full array.
                if (!version210 && values.size() >= 10000) break;
                
                long id = stream.readVarLong();
                values.add(id);
            }
            itemCount = values.size();
        } else {
            super.readData(in);
        }
    }

    @Override
    public long transferTo(CommMessage msg, int packetNumber, long itemsOnly) throws IOException {
        TypeTag kind = getKind();
        if (kind == TypeTag.OBJECT_ARRAY) {
            stream.seek(dataOffset);
            if (stream.getHeader().getVersion() >= 31) {
                int count = stream.readInt();
                while (count > 0) {
                    msg.writeInt(count);
                    msg.writeId(stream.readVarLong());
                    count = stream.readInt();
                }
            } else {
                while (stream.readBoolean()) {
                    long id = stream.readVarLong();
                    msg.writeId(id);
                }
            }

            return -1;
        } else {
            return super.transferTo(msg, packetNumber, itemsOnly);
        }
    }

    @Override
    protected void readContents(HeapVisitor heapVisitor, boolean rrg) throws IOException {
        TypeTag kind = getKind();
        
        if (kind == TypeTag.OBJECT_ARRAY) {
            boolean version210 = stream.getHeader().getVersion() >= 31;
            if (version210) {
                // Only version 31 files store an object count, so older ones report -1 through
                // getObjectCount.
                objectCount = stream.readInt();
            } else {
                objectCount = -1;
            }
            dataLoaded = false;
            // dataOffset is taken after the count, which is where transferTo seeks to start
            // reading elements.
            dataOffset = stream.position();
            itemCount = 0;
            
            // With a visitor, every element's id is read and reported. With rrg alone, every
            // element is still counted but skipped by a varint length.
            if (heapVisitor != null || rrg) {
                if (heapVisitor != null) {
                    heapVisitor.begin(this, -1);
                }
                while ((version210 && stream.readInt() > 0) || (!version210 && stream.readBoolean())) {
                    itemCount++;

                    if (heapVisitor != null) {
                        long id = stream.readVarLong();
                        heapVisitor.visitValue(this, id, false, -1);
                    } else {
                        stream.skipBytes(stream.readVarInt());
                    }
                }
            } else {
                // without a visitor, only the first 1000 elements are counted
                while (((version210 && stream.readInt() > 0) || (!version210 && stream.readBoolean())) && itemCount < 1000) {
                    itemCount++;

                    stream.skipBytes(stream.readVarInt());
                }
            }
        } else {
            // For other kinds, a leading int replaces shallowSize only when it is positive, before
            // the superclass reads the rest.
            int size = stream.readInt();
            if (size > 0) {
                shallowSize = size;
            }
            super.readContents(heapVisitor, rrg);
        }
    }

    @Override
    public int getObjectCount() {
        // This branch tests the kind field directly, where the other methods call getKind().
        if (kind == TypeTag.OBJECT_ARRAY) {
            return objectCount;
        } else {
            return super.getObjectCount();
        }
    }
}
