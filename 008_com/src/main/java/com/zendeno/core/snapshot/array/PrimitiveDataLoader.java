/*
 * Fetches primitive values for a heap item from a live agent and writes them into the item's data
 * list, building on the file-based heap reader. The constructor hands an ArrayHelper to the
 * superclass, and loadPrimitiveData is the overridden hook that fills data. isLoadable gates that
 * hook on agent availability and on the compact flag held by the superclass. Class and instance
 * items get values only in their primitive field slots, while other kinds have their whole data
 * list replaced.
 */
package com.zendeno.core.snapshot.array;

import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.request.heap.LoadRequest;
import com.zendeno.core.comm.internal.AgentCommunicationThread;
import com.zendeno.core.comm.response.HeapItemPrimDataResponse;
import com.zendeno.core.heap.IdTransform;
import com.zendeno.core.heap.reader.HeapFileReader;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PrimitiveDataLoader extends HeapFileReader {
    public PrimitiveDataLoader(File file, AgentCommunicationThread agentCommunicationThread, IdTransform idTransform, int defaultThreadOverheadMs, CommandSink commandSink, int recordCount, File indexFile) throws IOException {
        super(file, agentCommunicationThread, idTransform, defaultThreadOverheadMs, new ArrayHelper(), commandSink, recordCount, indexFile);
    }

    @Override
    protected void loadPrimitiveData(HeapItemDump o) {
        // Null items, an unavailable agent and object arrays are skipped, leaving the item's data
        // untouched.
        if (o != null && isLoadable() && o.getKind() != TypeTag.OBJECT_ARRAY) {

            HeapItemPrimDataResponse r = null;
            try {
                // The agent call runs at once and blocks for its answer. An IOException is printed
                // and the method returns without marking the item.
                r = (HeapItemPrimDataResponse)agentThread.executeNow(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA,
                        new LoadRequest(o, idTransform.transform(o.getObjectId())));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                if (r != null && r.getValues() != null) {
                    // The item is marked before the copy, so an item whose copy fails with
                    // IndexOutOfBoundsException stays marked.
                    o.setMarked(true);

                    if (o.getKind() == TypeTag.CONCRETE_CLASS || o.getKind() == TypeTag.INSTANCE_OF_CLASS) {
                        ArrayList fields;
                        if (o.getKind() == TypeTag.CONCRETE_CLASS) {
                            fields = o.getClassDesc().getStaticFields();
                        } else {
                            fields = o.getClassDesc().getAllInstanceFields();
                        }

                        // index walks the response values while i walks all fields, because the
                        // response holds primitive values only, in field order. For example,
                        // fields [int, Object, long] with response [a, b] put a in slot 0, leave
                        // slot 1 alone and put b in slot 2. getData() must already hold one slot
                        // per field.
                        int index = 0;
                        for (int i = 0; i < fields.size(); i++) {
                            FieldInfo fieldInfo = (FieldInfo)fields.get(i);
                            if (!fieldInfo.isObjectType()) {
                                o.getData().set(i, r.getValues().get(index++));
                            }
                        }
                    } else {
                        // For every other kind, the response values replace the item's data list
                        // entirely.
                        o.getData().clear();
                        o.getData().addAll(r.getValues());
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loading needs an available agent and is refused when the agent reports JVMTI11 and the
     * snapshot is compact.
     */
    private boolean isLoadable() {
        return agentThread.isAvailable() && !(agentThread.getVmType() == AgentInterface.JVMTI11 && compact);
    }
}
