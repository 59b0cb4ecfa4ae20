/*
 * Concrete dump reader that plugs a HeapObjectDispatcher into AbstractHeapDumpReader and adds
 * source-specific steps. initialize captures options and builds a class-id map from the
 * connection's class registry before the shared initialization runs. After the scan, readExtraIds
 * reads a storage state byte and an address remap table, and rewrites GC root object ids through
 * that table. While connected, prefetch and onItemLoaded ask the connection for primitive values
 * and write the reply into the items, matching replies to requests by position. Several flags are
 * answered directly from the analysis flags, the format version or the connection options.
 */
package com.zendeno.core.e.instance;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.data.HeapItemData;
import com.zendeno.core.config.protocol.messages.PrimitiveDataRequest;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.StorageState;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.e.heapdump.AbstractHeapDumpReader;
import com.zendeno.core.snapshot.address.AddressMap;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeapDumpReader extends AbstractHeapDumpReader {

    /**
     * True from analysis flags 56 on; isTempStore returns it.
     */
    private boolean largeIds;
    private boolean cacheEnabled;
    /**
     * Maps class id to ClassRecord; filled once in initialize and returned as is by getClassDescs.
     */
    private Long2ObjectMap<ClassRecord> classDescMap2;

    public HeapDumpReader(File dumpFile, long beginPosition, long length,
                          boolean deleteOnClose, BaseConnection dumpSource, ReadContext readContext,
                          int dumpVersion, boolean bTempDump,AnalysisOptions options,File createLocation,boolean loadStructureOnly) throws IOException {
        super(dumpFile, beginPosition, length, deleteOnClose, dumpSource, readContext, dumpVersion,new HeapObjectDispatcher(),bTempDump,options,createLocation,loadStructureOnly);
    }

    @Override
	protected void initialize(AnalysisOptions options,File createLocation, boolean bTempDump) throws IOException {
        // This runs from the base constructor, so these fields are set here before
        // super.initialize can use them.
        cacheEnabled = heapDumpSource.getOptions().isCacheEnabled();

        largeIds = getAnalysisFlags() >= 56;

        classDescMap2 = new Long2ObjectOpenHashMap<ClassRecord>();
        heapDumpSource.getClassRegistry().getClassesById().values().forEach(descriptor -> {
            // Records sharing a class id overwrite each other, so the last one iterated wins.
            classDescMap2.put(descriptor.getClassId(), descriptor);
        });

        super.initialize(options, createLocation,bTempDump);
    }

    @Override
    protected void readExtraIds() throws IOException {
        if (getAnalysisFlags() >= 56) storageState = StorageState.fromValue(heapReader.readByte());

        if (getAnalysisFlags() >= 36) {
            Long2LongMap remapper = new Long2LongOpenHashMap();

            // Each entry is a true boolean and two pointers, old then new; false ends the table.
            while (heapReader.readBoolean())
                remapper.put(heapReader.readPointer(), heapReader.readPointer());

            gcRootsFile.forEach(gc -> {
                long value = gc.getObjectId();
                // Ids of 0 are left alone; a non-zero id missing from the table maps to the map's
                // default return value, which is 0 unless changed.
                if (value != 0) gc.setObjectId(remapper.get(value));
            });
        }

    }

    @Override
    public boolean isTempStore() {
        return largeIds;
    }

    @Override
    protected AddressMap.Generation getMemoryRegion() {
        if (getAnalysisFlags() >= 56) {
            // Format version 4 selects the 32-bit generation, and any other value selects the
            // 64-bit one.
            if (getFormatVersion() == 0x4) {
                return AddressMap.Generation.GENERATION32;
            }
            return AddressMap.Generation.GENERATION64;
        }
        else return super.getMemoryRegion();
    }


    @Override
    public void prefetch(List<HeapItem> items) {
        if (shouldRequestPrimitiveData()) {
            try {
                ArrayList<PrimitiveDataRequest.Entry> message = new ArrayList<PrimitiveDataRequest.Entry>(items.size());
                for (HeapItem item : items) {
                    // Nulls and object arrays are not requested, so response index i refers to
                    // message entry i, not to items index i.
                    if (item != null && item.getType() != HeapItemType.OBJECT_ARRAY) {
                        message.add(new PrimitiveDataRequest.Entry(item, getRecordAddress((int)item.getId())));
                    }
                }
                if (!message.isEmpty()) {
                    HeapItemData data = (HeapItemData)heapDumpSource.execute(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new PrimitiveDataRequest(message));
                    if (data != null) {
                        for (int i = 0; i < message.size(); ++i) {
                            List<Object> values = (List<Object>) data.getItemsById().get(i);
                            if (values != null) {
                                writeValues(heapReader, message.get(i).getItem(), values);
                            }
                        }
                    }
                }
            }
            catch (IOException e) {
                // A failed request is printed and swallowed, and callers never see it.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onItemLoaded(HeapItem item) {
        // Each loaded item causes its own one-item request.
        prefetch(Collections.singletonList(item));
    }

    @Override
    public Long2ObjectMap<ClassRecord> getClassDescs() {
        return classDescMap2;
    }

    private static void writeValues(AbstractBuffer reader, HeapItem item, List<Object> data) {
        item.setMarked(true);
        if (item.getType()==HeapItemType.CLASS || item.getType()==HeapItemType.INSTANCE) {
            ArrayList<FieldInfo> fieldList;
            if (item.getType()==HeapItemType.CLASS) {
                fieldList = item.getClassDesc().getStaticFields();
            }
            else {
                fieldList = item.getClassDesc().getAllFields();
            }
            // only primitive fields are delivered, in field order
            int staticIndex = 0;
            // staticIndex walks data while i walks the field list; for example, fields [int,
            // Object, long] with data [7, 9] set slots 0 and 2 and leave slot 1 untouched.
            for (int i = 0; i < fieldList.size(); i++) {
                FieldInfo fi = fieldList.get(i);
                if (!fi.isObjectType()) {
                    item.getValues(reader).set(i, data.get(staticIndex++));
                }
            }
        }
        else {
            // For arrays, the delivered values replace the whole list.
            item.getValues(reader).clear();
            item.getValues(reader).addAll(data);
        }
    }

    private boolean shouldRequestPrimitiveData() {
        // Requests go out only while connected, and then only unless reduced data is on and the
        // dump already holds primitive data.
        return isCompressed() &&
                (!heapDumpSource.getOptions().isReducedData() || !primitiveData);
    }

    @Override
    public boolean isCompressed() {
        return heapDumpSource.isConnected();
    }

    @Override
    public boolean keepsAddressIndex() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return cacheEnabled;
    }

    @Override
    protected DataPool loadDataSet(long offset) throws IOException {
        // A new ThreadLocator builds the data set on each call.
        return new ThreadLocator(this).buildGraph(offset);
    }

}
