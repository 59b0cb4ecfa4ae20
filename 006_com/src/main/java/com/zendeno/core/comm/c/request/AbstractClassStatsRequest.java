/*
 * Base for requests that summarise heap objects per class before sending them. Callers must call
 * setIndexes first. write walks every address in the object set, looks each one up in the heap
 * analysis, and groups shallow sizes by the id the object reports, skipping id 0. It then writes
 * the group count, one record per group and finally the limit. Subclasses append their own fields
 * after calling super.write.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.maps.LongObjectHashMap;
import com.zendeno.core.collections.api.maps.LongMapIterator;

import java.io.IOException;

public abstract class AbstractClassStatsRequest extends BaseMessage {
    private HeapAnalysis classIndex;
    private ObjectSet objectIndex;
    private int limit;

    public AbstractClassStatsRequest(int messageId, int limit) {
        super(messageId);
        this.limit = limit;
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        // Sums shallow size and instance count per class id
        LongObjectHashMap map = new LongObjectHashMap();
        // A NullPointerException is thrown here if setIndexes has not been called.
        LongIterator cursor = objectIndex.getHeader();
        while (cursor.hasNext()) {
            // The cursor yields longs, which are narrowed to int before the lookup.
            int address = (int) cursor.next();
            HeapObjectInfo object = classIndex.getHeapItem(address);
            long classId = object.getObjectId();
            if (classId == 0) {
                continue;
            }

            // Example: objects of id 7 sized 16, 16 and 24 end up as one CountSum with count 3 and
            // total 56.
            CountSum countSum = (CountSum) map.get(classId);
            if (countSum == null) {
                countSum = new CountSum();
                map.put(classId, countSum);
            }
            countSum.add(object.getShallowSize());
        }

        out.writeInt(map.size());
        LongMapIterator mapCursor = map.entryIterator();
        while (mapCursor.hasNext()) {
            mapCursor.next();
            // The key goes through mapAddress before it is written. Records follow the map's
            // iteration order.
            out.writeLongValue(classIndex.mapAddress(mapCursor.key()));
            out.writeLong(((CountSum) mapCursor.value()).total);
            out.writeInt(((CountSum) mapCursor.value()).count);
        }

        out.writeInt(limit);
    }

    public void setIndexes(ObjectSet objectIndex, HeapAnalysis classIndex) {
        this.objectIndex = objectIndex;
        this.classIndex = classIndex;
    }
}
