/*
 * Groups the objects of a group by the strings a script returns for them on a remote source,
 * sending objects in batches. For each object an entry is added to the current ScriptRequest and
 * its heap index to a parallel list, so the n-th position in the batch maps back to the n-th
 * stored index. When the list reaches the size from BatchSizes.forGroup, flushBatch sends the
 * request, passes the returned values to the collector and starts a new batch. A script error in
 * any batch ends the run and becomes the result.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.dump.HeapDump;
import com.zendeno.core.dump.HeapObject2;
import com.zendeno.core.dump.ObjectGroup;
import com.zendeno.core.dump.analysis.BatchSizes;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.session.RemoteSource;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.result.Annotation;
import com.zendeno.core.source.result.GroupedResult;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.request.heap.ScriptRequest;
import com.zendeno.core.source.request.heap.grouping.CustomLiveGroupingRequest;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.ints.ExtraData;
import com.zendeno.core.util.collections.ints.IntList;

import java.io.IOException;

public class BatchScriptGroupBuilder {
    private HeapDump heap;

    public BatchScriptGroupBuilder(HeapDump heap) {
        this.heap = heap;
    }

    public SessionEvent groupByBatchedScript(ObjectGroup group, CustomLiveGroupingRequest request)
            throws IOException {
        final WrapperDuplicateCollector<String> collector = new WrapperDuplicateCollector<>(heap);
        final int batchSize = BatchSizes.forGroup(group);

        try {
            // Only a RemoteSource runs the script; for any other source no batch is sent, the
            // collector stays empty and the empty-script message is returned.
            if (heap.source() instanceof RemoteSource) {
                ScriptRequest sr = new ScriptRequest(request.scriptName(), request.scriptBody(), request.options());
                ExtraData indices = new IntList();

                long count = 0;
                int max = group.size();
                for (IdIterator idIterator = group.iterator(); idIterator.hasNext(); ) {
                    // count is a long, so count * 100 cannot overflow int; with max 400 the 100th
                    // object reports 25.
                    heap.report(ProgressMessage.CREATING_DATA_SET, ++count * 100 / max);

                    int index = idIterator.next();
                    HeapObject2 object = heap.entry(index);
                    // For class objects the owner's label is sent, and the flag tells the remote
                    // side that the label names a class.
                    boolean isClass = object.kind() == NodeKind.CLASS;
                    sr.add(isClass ? object.owner().label() : object.label(), isClass);
                    indices.add(index);

                    // send the collected objects to the remote side once a batch is full
                    if (indices.size() >= batchSize) {
                        sr = flushBatch(collector, sr, indices);
                    }
                }

                // Sends the last, partly filled batch; flushBatch returns at once if it is empty,
                // as when the group size is an exact multiple of the batch size.
                flushBatch(collector, sr, indices);
            }
        } catch (ScriptBatchException ex) {
            return new GroupedResult(ex.getMessage());
        }

        if (collector.isEmpty()) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.script.returned.null"));
        }

        return collector.build(CoreMessages.getString("custom.group.column"));
    }

    private ScriptRequest flushBatch(WrapperDuplicateCollector<String> collector, ScriptRequest sr, ExtraData indices)
            throws IOException, ScriptBatchException {

        if (indices.isEmpty()) {
            return sr;
        }

        Annotation evaluation = (Annotation) heap.source().send(CommandType.HEAP_DUMP_STRING_SCRIPT, sr);
        // A non-null error aborts all batches, including any already sent, through
        // ScriptBatchException.
        if (evaluation.error() != null) {
            throw new ScriptBatchException(sr.formatter().format(evaluation.error()));
        }

        for (Annotation.Entry entry : evaluation.entries()) {
            // Each returned entry points at a position within the batch; positions past the end of
            // the index list are ignored.
            if (entry.index() < indices.size()) {
                collector.add(indices.get(entry.index()), entry.value());
            }
        }

        // Clearing the indices and replacing the request makes positions start at zero again for
        // the next batch.
        indices.clear();
        sr = new ScriptRequest();
        return sr;
    }

    private static class ScriptBatchException extends Exception {
        private ScriptBatchException(String message) {
            super(message);
        }
    }

}
