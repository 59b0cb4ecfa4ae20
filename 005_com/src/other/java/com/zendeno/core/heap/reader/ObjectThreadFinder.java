/*
 * Builds an object page for a thread id. It first checks thread-object roots among the reader's
 * pending references, then instances of java.lang.VirtualThread, comparing each candidate's thread
 * id field with the requested id. The first match is added to a fresh result set. When caching is
 * disabled or nothing matches, the set is returned empty. The id field is the one declared by
 * java.lang.Thread named tid, or uniqueId if tid is absent.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.ReferenceValue;
import com.zendeno.core.util.collection.IdSet;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;

public class ObjectThreadFinder {

    private final HeapAnalysis reader;

    public ObjectThreadFinder(HeapAnalysis reader) {
        this.reader = reader;
    }

    public ObjectPage read(long objectId) throws IOException {
        ObjectPage resultSet = reader.createResultSet(false);
        // With caching off, the fresh set is returned without any search.
        if(!reader.isCacheEnabled()) return resultSet;
        // step over all threads
        ReferenceValue item = findThreadObject(objectId);
        if(item != null) {
            // The item's address is cast to int when it is added to the page.
            resultSet.addPageFrom(item, (int) item.getAddress());
        }
        else {
            // try to find via java.lang.VirtualThread
            item = findVirtualThread(objectId);
            if(item != null) {
                resultSet.addPageFrom(item, (int) item.getAddress());
            }
        }
        return resultSet;
    }

    private ReferenceValue findVirtualThread(long objectId) throws IOException {
        // The first class named java.lang.VirtualThread with non-empty stats is used, and those
        // stats are iterated as item indexes for readItemAt.
        ClassInfo vt = reader.getClassStore().values().stream()
                .filter(clazz -> "java.lang.VirtualThread".equals(clazz.getClassName()) && clazz.getStats() != null &&
                        !clazz.getStats().isEmpty())
                .findFirst().orElse(null);
        if(vt != null) {
            IdSet stats = vt.getStats();
            int idIndex = findThreadIdIndex(vt);
            // An idIndex of -1 means the class has neither id field, so no instance can match.
            if(stats != null && idIndex > -1) {
                IntIterator it = stats.iterator();
                while(it.hasNext()) {
                    int index = it.next();
                    ReferenceValue item = (ReferenceValue) reader.readItemAt(index);
                    if(item != null) {
                        Object tidValue = item.getValues().get(idIndex);
                        // Only a Long value can match; the index is set on the returned item so
                        // the page knows its position.
                        if(tidValue instanceof Long && ((Long) tidValue).longValue() == objectId) {
                            item.setIndex(index);
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    private ReferenceValue findThreadObject(long objectId) throws IOException {
        // The root scan runs only when readDoubleAt returns something for this id.
        if(reader.getDumpReader().readDoubleAt(objectId) != null) {
            // search the thread object roots for a matching thread id
            for(TelemetryRecord record: reader.getPendingReferences()) {
                if(record.getType() == ReferenceType.THREAD_OBJECT) {
                    // The record's start is cast to int and used as the item index.
                    int index = (int) record.getStart();
                    ReferenceValue item = (ReferenceValue) reader.readItemAt(index);
                    if(item != null && getThreadId(item) == objectId) {
                        item.setIndex(index);
                        return item;
                    }
                }
            }
        }
        return null;
    }

    private static long getThreadId(ReferenceValue item) throws IOException {
        if(item.getClassInfo() != null) {
            int i = findThreadIdIndex(item.getClassInfo());
            if(i != -1) {
                Object value = item.getValues().get(i);
                if(value instanceof Long) {
                    return (Long) value;
                }
            }
        }
        // If there is no class, no id field or no Long value, 0 is returned.
        return 0;
    }

    /**
     * tid wins as soon as it is found, and a uniqueId position is returned only when there is no
     * tid. For fields [name, uniqueId, tid] the result is 2; with only uniqueId at 1, it is 1.
     */
    private static int findThreadIdIndex(ClassInfo clazz) {
        int id = -1;
        for(int i = 0; i < clazz.getAllFields().size(); i++) {
            FieldDescriptor field = clazz.getAllFields().get(i);
            ClassInfo declaring = field.getDeclaringClass();
            if(declaring != null && "java.lang.Thread".equals(declaring.getClassName())) {
                if("tid".equals(field.getName())) return i;
                else if("uniqueId".equals(field.getName())) id = i;
            }
        }
        return id;
    }

}
