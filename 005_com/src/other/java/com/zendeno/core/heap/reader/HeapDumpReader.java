/*
 * Adapts the abstract heap reader to this dump kind. Before the base analysis opens, it captures
 * the client's compressed option and copies the client's class descriptors into a local store.
 * After loading, it reads extra data from the heap index and rewrites the offsets of pending root
 * records. When primitive data is wanted, loaded items have their primitive values fetched from
 * the client in one batched request and written back by position. Root records are created as
 * GcRootReader, and page reads go through a new ObjectThreadFinder.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.engine.DumpSource;
import com.zendeno.core.engine.HeaderCodec;
import com.zendeno.core.engine.HeapKind;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.engine.base.AbstractHeapReader;
import com.zendeno.core.engine.storage.layout.AddressPolicy;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.protocol.request.params.FieldValuesParams;
import com.zendeno.core.snapshot.HeapItemsMessage;
import com.zendeno.core.util.collection.map.Cache;
import com.zendeno.core.util.collection.map.HashIdMap;
import com.zendeno.core.util.collection.map.IdMap;
import com.zendeno.core.util.collection.map.NodeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class HeapDumpReader extends AbstractHeapReader {

    /**
     * Set in openAnalysis when the id size is 56 or more, and reported by supportsMerge.
     */
    private boolean extendedIds;
    private boolean compressedOops;
    /**
     * Holds class descriptors keyed by class id, filled once in openAnalysis and returned by
     * getClassStore.
     */
    private Cache<ClassInfo> classDescsByName;

    public HeapDumpReader(File file, long fileOffset, long fileEnd, boolean mapped, ClientBase client,
                          DumpSource source, int idSize,
                          boolean fullSize, HeaderCodec header, File temporaryDirectory, boolean indexCompressed)
                          throws IOException {
        super(file, fileOffset, fileEnd, mapped, client, source, idSize, new ItemFactory(), fullSize, header, temporaryDirectory, indexCompressed);
    }

    @Override
    protected void openAnalysis(HeaderCodec header, File temporaryDirectory, boolean indexCompressed) throws IOException {
        // These fields are assigned before super.openAnalysis runs, so any override called during
        // base opening, such as getClassStore or isLegacyFormat, already sees them.
        compressedOops = client.getOptions().isCompressed();
        extendedIds = getIdSize() >= 7 * 8;
        classDescsByName = new NodeMap<>();
        client.getClassDescs().forEachClassDesc(clazz -> classDescsByName.put(clazz.getClassId(), clazz));
        super.openAnalysis(header, temporaryDirectory, indexCompressed);
    }

    @Override
    protected void onLoaded() throws IOException {
        if(getIdSize() >= 7 * 8) {
            // This byte and the pointer pairs below come from the same sequential index stream, so
            // the heap kind must be read first.
            heapKind = HeapKind.fromCode(heapIndex.readByte());
        }
        // The index holds (dump pointer, heap pointer) pairs, each preceded by a true boolean and
        // ended by false; each heap pointer is stored through toPhysical, keyed by its dump
        // pointer. The threshold of 36 matches the one at which GcRootReader stores an offset.
        if(getIdSize() >= 9 * 4) {
            IdMap pointers = new HashIdMap();
            while(heapIndex.readBoolean()) {
                long dump = heapIndex.readPointer();
                long heap = heapIndex.readPointer();
                pointers.put(dump, toPhysical(heap));
            }
            for(TelemetryRecord record: getPendingReferences()) {
                // Each pending root's offset is replaced by its mapped value, so a record whose
                // offset is 0x40 receives pointers.get(0x40).
                record.setOffset(pointers.get(record.getOffset()));
            }
        }
    }

    @Override
    public boolean supportsMerge() {
        return extendedIds;
    }

    @Override
    protected TelemetryRecord createRecord() {
        return new GcRootReader();
    }

    @Override
    protected AddressPolicy getAddressPolicy() {
        // At id size 56 or more, version 4 selects the 32-bit generation policy and any other
        // version the 64-bit one; smaller id sizes use the base policy.
        if(getIdSize() >= 7 * 8) {
            if(getVersion() == 4) return AddressPolicy.GENERATION32;
            else return AddressPolicy.GENERATION64;
        }
        else return super.getAddressPolicy();
    }

    @Override
    public void onListLoaded(List<HeapItem> items) {
        if(!shouldReadPrimitiveData()) return;
        try {
            List<FieldValuesParams.Entry> fieldValues = new ArrayList<>(items.size());
            // Null items and object arrays are dropped here. Each remaining item is paired with
            // its shallow size, looked up by its address cast to int.
            items.stream().filter(item -> item != null && item.getType() != HeapObjectType.OBJECT_ARRAY)
                    .map(item -> new FieldValuesParams.Entry(item, getShallowSizeOf((int) item.getAddress())))
                    .collect(Collectors.toCollection(() -> fieldValues));
            if(!fieldValues.isEmpty()) {
                // A single request carries every entry. Results are matched to entries by
                // position, so result i belongs to fieldValues.get(i).
                HeapItemsMessage response = (HeapItemsMessage) client.request(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new FieldValuesParams(fieldValues));
                if(response != null) {
                    for(int i = 0; i < fieldValues.size(); i++) {
                        List<Object> values = (List<Object>) response.getResults().get(i);
                        // A null result leaves that item unchanged and not marked loaded.
                        if(values != null) {
                            applyValues(fieldValues.get(i).getItem(), values);
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            // The IOException is printed and not rethrown, so items from a failed request stay as
            // they were.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onItemLoaded(HeapItem item) {
        // A single item goes through the same batched path as a one-element list.
        onListLoaded(Collections.singletonList(item));
    }

    @Override
    public Cache<ClassInfo> getClassStore() {
        return classDescsByName;
    }

    /**
     * The item is marked loaded first. Classes use their static fields and instances use all
     * fields; other types have their value list replaced wholesale.
     */
    private static void applyValues(HeapItem item, List<Object> values) {
        item.setLoaded(true);
        // the response holds only primitive values, so object references keep their previous values
        if(item.getType() == HeapObjectType.CLASS || item.getType() == HeapObjectType.INSTANCE) {
            List<FieldDescriptor> fields;
            if(item.getType() == HeapObjectType.CLASS) fields = item.getClassInfo().getStaticFields();
            else fields = item.getClassInfo().getAllFields();
            // Here i walks field positions and k walks response values. With fields [int, Object,
            // long] and values [7, 9L], position 0 gets 7, position 1 is kept, and position 2 gets
            // 9L.
            for(int i = 0, k = 0; i < fields.size(); i++) {
                if(!fields.get(i).isObjectType()) {
                    item.getValues().set(i, values.get(k++));
                }
            }
        }
        else {
            item.getValues().clear();
            item.getValues().addAll(values);
        }
    }

    private boolean shouldReadPrimitiveData() {
        // This is true only when isBigEndian holds, that is when the client is live, and either
        // the full option is off or this reader is not partial.
        return isBigEndian() && (!client.getOptions().isFull() || !partial);
    }

    @Override
    public boolean isBigEndian() {
        return client.isLive();
    }

    @Override
    public boolean hasIndexedBacking() {
        return true;
    }

    @Override
    public boolean isLegacyFormat() {
        // Returns the compressed option captured in openAnalysis; it is false until openAnalysis
        // has run.
        return compressedOops;
    }

    @Override
    protected ObjectPage readPage(long target) throws IOException {
        // A new finder bound to this reader is built for each page read, and target is passed to
        // it as the object id.
        return new ObjectThreadFinder(this).read(target);
    }

}
