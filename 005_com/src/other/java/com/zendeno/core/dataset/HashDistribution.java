/*
 * Measures how clustered java.util.HashMap instances are. For each map it collects the objects
 * referenced from its table or elementData array as bucket heads, then follows each head's next
 * field to measure the chains. The collision percentage is the share of entries that sit behind a
 * bucket head. Maps that meet the entry minimum are added to a SizeGrouping under that percentage,
 * and the SizeGrouping builds the returned data set.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collection.primitive.IntArrayBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class HashDistribution {

    private HeapAnalysis heap;

    public HashDistribution(HeapAnalysis heap) {
        this.heap = heap;
    }

    /**
     * Returns the grouped maps, or a message-only collection when no HashMap met the minimum
     * number of entries.
     */
    public ProfilingData findHashMapChains(ObjectPage allObjectsPage, int minimumEntries) throws IOException {
        if (minimumEntries == 0) {
            // A minimum of 0 is raised to 1, and empty maps are excluded either way by the
            // elementCount check in collisionPercent.
            minimumEntries = 1;
        }

        SizeGrouping sizeGrouping = new SizeGrouping(-1L, heap, true);

        int objectCount = allObjectsPage.size();
        long processedObjectCount = 0;
        IntIterator allObjectsIterator = allObjectsPage.iterator();
        while (allObjectsIterator.hasNext()) {
            // This single pass covers the whole range, for example object 250 of 1000 reports 25.
            heap.reportProgress(ProgressState.CREATING_DATA_SET, (++processedObjectCount) * 100 / objectCount);
            int objectID = allObjectsIterator.next();
            ObjectInfo objectInfo = heap.readHeapItem(objectID);
            if (objectInfo.getObject() != null &&
                objectInfo.getObject().getClassName().equals("java.util.HashMap")) {
                IntArrayBuilder entries = new IntArrayBuilder();
                // The indices are positions in getAllFields and are compared with the field index
                // passed to visitReference.
                final int tableField = fieldIndex(objectInfo.getObject(), "table");
                final int elementDataField = fieldIndex(objectInfo.getObject(), "elementData");
                // Returning false from the outer visitor once the table has been handled stops it
                // from visiting further references.
                heap.forEachReference(objectID, new EdgeVisitor() {
                    @Override
                    public boolean visitReference(int referrerID, final int fieldIndex, boolean backward) throws IOException {
                        if (fieldIndex == tableField || fieldIndex == elementDataField) {
                            // Collect all entries referenced from the table array
                            heap.forEachReference(referrerID, new EdgeVisitor() {
                                @Override
                                public boolean visitReference(int referrerID, int field, boolean backward) throws IOException {
                                    // Every object referenced from the table array is collected as
                                    // a bucket head.
                                    entries.add(referrerID);
                                    return true;
                                }
                            });

                            return false;
                        } else {
                            return true;
                        }
                    }
                });

                int collisionPercentage = collisionPercent(entries, minimumEntries);
                if (collisionPercentage > -1) {
                    sizeGrouping.add(objectID, collisionPercentage);
                }
            }
        }

        if (sizeGrouping.isEmpty()) {
            return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.hashmaps.with.0.entries", minimumEntries));
        } else {
            return sizeGrouping.createDataSet("enqueued", CoreMessages.getString("hash.maps.column"));
        }
    }

    private int collisionPercent(IntArrayBuilder entries, int minimumEntries) throws IOException {
        // The next field is looked up on the class of the first entry, and a map with no entries
        // gets -1 and is skipped.
        final int nextField = nextFieldIndex(entries);

        if (nextField == -1) {
            return -1;
        } else {
            int chainCount = 0;
            int elementCount = 0;
            // A one-element array is used so that the anonymous visitor can write the next id the
            // outer loop reads.
            int[] chainEntryID = new int[1];

            IntIterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                chainEntryID[0] = iterator.next();
                int length = 0;
                // Follow the "next" references until the end of the chain
                while (chainEntryID[0] != -1) {
                    heap.forEachReference(chainEntryID[0], new EdgeVisitor() {
                        @Override
                        public boolean visitObject(HeapEntry referrerEntry) throws IOException {
                            // Clearing the id ends the while loop unless visitReference then
                            // reports the next field.
                            chainEntryID[0] = -1;
                            return true;
                        }

                        @Override
                        public boolean visitReference(int required, int fieldIndex, boolean backward) throws IOException {
                            if (fieldIndex == nextField) {
                                chainEntryID[0] = required;
                                return false;
                            }
                            return true;
                        }
                    });
                    // The length counts every entry of the chain, including its head.
                    length++;
                }

                elementCount += length;
                // Entries beyond the head of a chain are the ones that collided, for example a
                // chain of length 3 adds 2.
                chainCount += length - 1;
            }

            if (elementCount < minimumEntries || elementCount == 0) {
                // Consider only maps with at least the configured number of elements.
                return -1;
            } else {
                // For example, 10 entries spread over 6 chains give 4 collisions, and 4 * 100 / 10
                // = 40.
                return chainCount * 100 / elementCount;
            }
        }
    }

    private int nextFieldIndex(IntArrayBuilder entries) throws IOException {
        if (entries.size() > 0) {
            HeapEntry entry = heap.readHeapItem(entries.get(0));
            if (entry != null && entry.getObject() != null) {
                return fieldIndex(entry.getObject(), "next");
            }
        }

        return -1;
    }

    /**
     * Returns the position of the first field with this name in getAllFields, or -1 when there is
     * none.
     */
    private int fieldIndex(ClassInfo classInfo, String fieldName) {
        ArrayList<FieldDescriptor> fields = classInfo.getAllFields();
        for (int i = 0; i < fields.size(); i++) {
            FieldDescriptor field = fields.get(i);
            if (field.getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }
}
