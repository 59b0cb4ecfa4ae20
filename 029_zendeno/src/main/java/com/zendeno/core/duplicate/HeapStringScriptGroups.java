/*
 * Groups heap objects by a string key that a script computes on the remote dump source. Targets
 * are sent in batches, and the keys that come back are recorded in a KeyedCollector against the
 * local object indices. The collector is then built into one row per key. A script error reported
 * by the remote side ends the grouping and returns its message.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.analysis.RemoteSession;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.NamedEntryData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.comm.protocol.messages.StringScriptArgs;
import com.zendeno.core.model.comm.messages.inspection.StringScriptInspection;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.e.reachability.HeapFilter;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;

public class HeapStringScriptGroups {
    private AbstractHeapAnalysis session;

    public HeapStringScriptGroups(AbstractHeapAnalysis session) {
        this.session = session;
    }

    public ProfilingData groupByStringScript(DataPool group, StringScriptInspection scriptRequest) throws IOException {
        KeyedCollector<String> groupCollector = new KeyedCollector<>(session);

        // HeapFilter sets how many targets go into each remote call for this group.
        int batchSize = HeapFilter.batchSize(group);

        try {
            // The script runs only for remote sources; otherwise nothing is collected and the
            // empty-result error is returned.
            if (session.getDumpSource() instanceof RemoteSession) {
                StringScriptArgs args = new StringScriptArgs(scriptRequest.getScript(), scriptRequest.getScriptName(),
                    scriptRequest.getArgs());

                // pending holds local indices in the same order as the targets in args, so each
                // reply entry's id, a position in the batch, maps back to its object.
                IntList pending = new IntArrayList();

                int progressCtr = 0;
                int size = group.objectCount();

                IntIterator iterator = group.objectIterator();
                while (iterator.hasNext()) {
                    session.updateProgress(ProgressState.CREATING_DATA_SET, (long) ++progressCtr * 100 / size);

                    int idx = iterator.nextInt();
                    HeapEntry heap = session.getRecord(idx);

                    boolean isClass = heap.getType() == HeapItemType.CLASS;
                    // Class objects are sent by class id, other objects by heap index, and the
                    // flag tells the two apart.
                    args.addTarget(isClass ? heap.getClassDesc().getClassId() : heap.getIndex(), isClass);

                    pending.add(idx);

                    if (pending.size() >= batchSize) {
                        // The returned args must replace the old ones, because a flush starts a
                        // new argument object.
                        args = flushBatch(groupCollector, args, pending);
                    }
                }

                // Sends the last, partly filled batch; nothing is sent when it is empty.
                flushBatch(groupCollector, args, pending);
            }
        } catch (ScriptGroupException e) {
            return new HeapDumpSetData(e.getMessage());
        }

        if (groupCollector.isEmpty()) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.script.returned.null"));
        }

        return groupCollector.build("", CoreMessages.getString("custom.group.column"));
    }

    /**
     * An empty batch returns args unchanged. A non-null name in the reply is treated as a script
     * error and formatted into the exception, and entries whose id is at or beyond the batch size
     * are ignored. After a flush the batch is cleared and a StringScriptArgs built with the
     * no-argument constructor is returned.
     */
    private StringScriptArgs flushBatch(KeyedCollector<String> groupCollector, StringScriptArgs args, IntList batch) throws IOException, ScriptGroupException {
        if (!batch.isEmpty()) {
            NamedEntryData namedEntryData = (NamedEntryData) session.getDumpSource().
                execute(CommandType.HEAP_DUMP_STRING_SCRIPT, args);

            if (namedEntryData.getName() != null) {
                throw new ScriptGroupException(args.getErrorFormatter().format(namedEntryData.getName()));
            }

            for (NamedEntryData.Entry entry : namedEntryData.getEntries()) {
                if (entry.getId() < batch.size()) {
                    groupCollector.add(batch.get(entry.getId()), entry.getValue());
                }
            }

            batch.clear();
            args = new StringScriptArgs();
        }
        return args;
    }

    private static class ScriptGroupException extends Exception {
        private ScriptGroupException(String message) {
            super(message);
        }
    }
}
