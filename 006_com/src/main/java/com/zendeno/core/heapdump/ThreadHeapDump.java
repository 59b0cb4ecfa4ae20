/*
 * Heap-dump analysis that reads records with RootReference and items with ThreadHeapDumpSet. After
 * the superclass resolves threads, dumps from version 36 carry a table used to rewrite each extra
 * record: start goes from a thread record id to a thread id, end from a raw id to a mapped
 * address. On selection, buildFromSelection fetches an item's primitive values from the agent and
 * writes them into its references.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.analysis.AddressIndexMapper;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.common.HeapDumpAnalysis;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.c.request.ItemRequestMessage;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.response.ObjectListMessage;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import com.zendeno.core.util.collections.lookup.ClassMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ThreadInfo2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ThreadHeapDump extends HeapDumpAnalysis
{
    public ThreadHeapDump(File sessDir, AbstractConnection connection, AddressIndexMapper addressMapping, int version2, CommConfig commConfig, int bufferSize,
                          File previousSessionDir) throws IOException {

        super(sessDir, connection, addressMapping, version2, new ThreadHeapDumpSet(), commConfig, bufferSize, previousSessionDir);
    }

    @Override
    protected boolean resolveThreads() throws IOException {

        boolean loaded = super.resolveThreads();

        if(loaded && getVersion() >= 36) {

            Long2LongMap model = new Long2LongOpenHashMap();

            // The table is a run of id pairs, each led by a true boolean and ended by false; each
            // pair maps its first id to mapAddress of its second.
            while(heapReader.readBoolean()) {

                long id = heapReader.readId();
                long index = heapReader.readId();

                model.put(id, mapAddress(index));
            }

            // Keys threads by getRecordId so that root start values, which hold that id, can be swapped
            // for getThreadId.
            ClassLookup threadIdMap = new ClassMap();

            for(ThreadInfo2 threadInfo2 : (Collection<ThreadInfo2>) host.getThreadMap().values())
                threadIdMap.put(threadInfo2.getRecordId(), threadInfo2);

            for (HeapRecord root : (List<HeapRecord>) getExtras()) {

                // A zero start is left alone; a nonzero start with no matching thread becomes 0.
                if(root.getStart() != 0) {

                    ThreadInfo2 th = (ThreadInfo2) threadIdMap.get(root.getStart());
                    root.setStart(th != null ? th.getThreadId() : 0);
                }

                // An end value missing from the table becomes 0, the fastutil default return
                // value, as no other default is set.
                root.setEnd(model.get(root.getEnd()));
            }
        }

        return loaded;
    }

    @Override
    protected HeapRecord createItemReader() {

        return new RootReference();
    }


    @Override
    protected void buildFromSelection(HeapItemDump item) {

        if(item == null)
            return;

        if(shouldLoadPrimData() && item.getKind() != HeapItemType.OBJECT_ARRAY) {

            ObjectListMessage primData;

            try {
                // The request carries the item and the key read from the entry cache at the item's
                // id; an IOException is printed and leaves the item unchanged.
                primData = (ObjectListMessage) host.sendSync(EvalRequestType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new ItemRequestMessage(item, entryCache.entryAt((int) item.getId()).readKey()));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {

                if(primData != null && primData.getValues() != null) {

                    item.setMarked(true);

                    // Kinds other than classes and instances have their whole references list
                    // replaced by the reply.
                    if(item.getKind() != HeapItemType.CONCRETE_CLASS && item.getKind() != HeapItemType.INSTANCE_OF_CLASS) {

                        item.getReferences().clear();
                        item.getReferences().addAll(primData.getValues());
                    }
                    else {

                        ArrayList<HeapFieldDescriptor> desc;

                        if(item.getKind() == HeapItemType.CONCRETE_CLASS)
                            desc = item.getClassInfo().getStaticFields();
                        else
                            desc = item.getClassInfo().getAllInstanceFields();

                        int inputIndex = 0;

                        // Primitive values arrive in field order, so inputIndex advances only on
                        // primitive slots; fields obj, int, obj, long with reply v0, v1 set slots
                        // 1 and 3.
                        for(int i = 0; i < desc.size(); i++) {

                            HeapFieldDescriptor fd = desc.get(i);

                            if(!fd.isObjectType())
                                item.getReferences().set(i, primData.getValues().get(inputIndex++));
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                // Raised when the reply holds fewer values than primitive fields or references is
                // shorter than the field list; slots already written keep their new values.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetching needs a ready host, and under the JVMTI11 protocol only when eagerObjects is off.
     */
    private boolean shouldLoadPrimData() {
        return host.isReady() && (host.getProtocol() != AgentInterface.JVMTI11 || !eagerObjects);
    }
}
