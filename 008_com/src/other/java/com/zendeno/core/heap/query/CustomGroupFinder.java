/*
 * Groups the objects of a set by the string that a user script returns for each one, running the
 * script on the connected VM in batches. groupByScript queues each object's id into
 * ScriptArguments and the matching heap id into idsInProgress. flushGroup sends a full batch,
 * records each returned value against the heap id at the same position, and starts a new batch.
 * Any script error stops the whole run and becomes the returned message.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.commands.heap.ScriptArguments;
import com.zendeno.core.comm.commands.heap.request.ScriptRequest;
import com.zendeno.core.comm.internal.LiveConnection;
import com.zendeno.core.comm.progress.CommEventKind;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.comm.response.ScriptResponse;
import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.heap.CallStats;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.util.ids.ClassIdIterator;
import com.zendeno.core.util.ids.sets.IdCollection;
import com.zendeno.core.util.ids.sets.IdSet;

import java.io.IOException;

public class CustomGroupFinder {

    private HeapAccess heap;

    public CustomGroupFinder(HeapAccess heap) {
        this.heap = heap;
    }
    public CommResult groupByScript(CallStats stats, ScriptRequest request) throws IOException {
        StatsTable<String> groups = new StatsTable<String>(heap);
        // objects are sent to the script in batches of this size
        int maxBatchSize = Math.min(Math.max(stats.size()/10, 200), 10000);
        // The batch size is a tenth of the set, kept between 200 and 10000: 50,000 objects give
        // batches of 5000, 1000 objects give 200, and 500,000 objects give 10000.
        try {
            // The script runs only over a live connection whose VM type is not JVMPI; otherwise no
            // groups are recorded and the all-null message is returned.
            if(heap.getConnection() instanceof LiveConnection && heap.getConnection().getVmType() != AgentInterface.JVMPI) {

                ScriptArguments arguments = new ScriptArguments(request.getHeapId(), request.getScriptSource(), request.getOptions());
                IdCollection idsInProgress = new IdSet();
                int size = stats.size();
                long progress = 0;
                for (ClassIdIterator iiit = stats.idIterator(); iiit.hasNext(); ) {
                    heap.reportProgress(CommEventKind.CREATING_DATA_SET, 100 * ++progress / size);
                    int id = (int)iiit.next();
                    CallRecorder recorder = heap.objectAt(id);
                    boolean isClass = recorder.getType() == TypeTag.CONCRETE_CLASS;
                    // Class objects are sent by their class id with the flag set, and other
                    // objects by their object id.
                    arguments.addObject(isClass ? recorder.getClassDesc().getClassId() : recorder.getObjectId(), isClass);
                    idsInProgress.add(id);
                    if(idsInProgress.size() >= maxBatchSize) arguments = flushGroup(groups, arguments, idsInProgress);
                }
                // Sends the last, partial batch; flushGroup does nothing when the batch is empty.
                flushGroup(groups, arguments, idsInProgress);
            }
        } catch (ScriptException e) {
            return new HeapDumpSetData(e.getMessage());
        }
        if(groups.isIdle()) return new InspectionResult("The script returned null for all objects in this set.");
        return groups.toTable("Custom Group");
    }

    private ScriptArguments flushGroup(StatsTable<String> groups, ScriptArguments arguments, IdCollection idsInProgress) throws IOException, ScriptException {
        if(idsInProgress.size() > 0) {
            ScriptResponse response = (ScriptResponse) heap.getConnection().executeNow(CommandType.HEAP_DUMP_STRING_SCRIPT, arguments);
            if(response.getError() != null) throw new ScriptException(response.getError());

            for (ScriptResponse.ScriptEntry entry : response.getEntries()) {
                // Entry indexes are positions within the batch, and any index beyond the batch is
                // ignored.
                if(entry.getIndex() < idsInProgress.size()) groups.record(idsInProgress.get(entry.getIndex()), entry.getValue());
            }
            idsInProgress.clear();
            return new ScriptArguments();
        }
        return arguments;
    }

    private static class ScriptException extends Exception {
        private ScriptException(String message) {
            super(message);
        }
    }
}
