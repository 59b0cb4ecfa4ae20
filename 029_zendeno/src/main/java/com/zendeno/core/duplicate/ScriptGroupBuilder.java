/*
 * Groups heap objects by evaluating a group script locally on each one and collecting the returned
 * key against the object's index. Objects whose script returns null stay ungrouped, and any
 * failure ends the whole grouping with the script error.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.agent.scripts.HeapObjectGroupScript;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.comm.messages.inspection.ScriptGroupInspection;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heap.HeapContext;
import com.zendeno.core.heap.HeapObjectBase;
import com.zendeno.core.engine.heap.ScriptErrors;
import com.zendeno.core.heapdump.writer.HeapRecord;

import java.io.IOException;

public class ScriptGroupBuilder {
    private AbstractHeapAnalysis session;

    public ScriptGroupBuilder(AbstractHeapAnalysis session) {
        this.session = session;
    }

    public ProfilingData groupByScript(DataPool group, ScriptGroupInspection scriptRequest) throws IOException {
        KeyedCollector<String> groupCollector = new KeyedCollector<>(session);

        // One context is shared by all evaluations, and its tracker is passed to each call.
        HeapContext context = new HeapContext(session);
        HeapObjectGroupScript script = scriptRequest.getScript();

        int progressCtr = 0;
        int size = group.objectCount();

        IntIterator iterator = group.objectIterator();
        while (iterator.hasNext()) {
            session.updateProgress(ProgressState.CREATING_DATA_SET, (long) ++progressCtr * 100 / size);

            int idx = iterator.nextInt();
            // An index of -1 has no record, so it is skipped.
            if (idx == -1) {
                continue;
            }

            HeapRecord heap = session.getRecord(idx);
            if (heap != null) {
                try {
                    String key = script.evaluate(context.tracker, HeapObjectBase.create(context, heap));

                    // Each distinct key becomes one group in the result.
                    if (key != null) {
                        groupCollector.add(idx, key);
                    }
                } catch (Throwable t) {
                    // Any Throwable, errors included, drops the partial results and returns the
                    // error with the script's name.
                    return new HeapDumpSetData(ScriptErrors.create(t, script, scriptRequest.getScriptName()));
                }
            }
        }

        // Reached, for example, when the script returned null for every object.
        if (groupCollector.isEmpty()) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.script.returned.null"));
        }

        return groupCollector.build("", CoreMessages.getString("custom.group.column"));
    }
}
