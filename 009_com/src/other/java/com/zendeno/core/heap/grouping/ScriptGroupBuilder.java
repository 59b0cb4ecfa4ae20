/*
 * Groups a group's objects by the string a local script returns for each one. Each heap entry is
 * passed with a ScriptContext to the script, and every non-null result goes with the object's
 * index to a WrapperDuplicateCollector, which builds the grouped result.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.agent.scripts.HeapObjectGroupScript;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.dump.HeapDump;
import com.zendeno.core.dump.ObjectGroup;
import com.zendeno.core.dump.script.ScriptArguments;
import com.zendeno.core.dump.script.ScriptContext;
import com.zendeno.core.dump.script.ScriptErrors;
import com.zendeno.core.dump.model.HeapEntry;
import com.zendeno.core.source.result.GroupedResult;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.request.heap.grouping.CustomDumpGroupingRequest;
import com.zendeno.core.util.collections.IdIterator;

import java.io.IOException;

public class ScriptGroupBuilder {
    private HeapDump heap;

    public ScriptGroupBuilder(HeapDump heap) {
        this.heap = heap;
    }

    public SessionEvent groupByScript(ObjectGroup group, CustomDumpGroupingRequest command) throws IOException {
        final WrapperDuplicateCollector<Object> collector = new WrapperDuplicateCollector<>(heap);
        ScriptContext context = new ScriptContext(heap);
        final HeapObjectGroupScript script = command.script();

        long count = 0;
        int max = group.size();
        for (IdIterator idIterator = group.iterator(); idIterator.hasNext(); ) {
            // count is a long, so count * 100 cannot overflow int.
            heap.report(ProgressMessage.CREATING_DATA_SET, ++count * 100 / max);

            int index = idIterator.next();
            // Index -1 and entries the heap cannot supply are skipped rather than passed to the
            // script.
            if (index == -1) {
                continue;
            }
            HeapEntry entry = heap.entry(index);
            if (entry == null) {
                continue;
            }
            try {
                String result = script.evaluate(context.heap, ScriptArguments.of(context, entry));
                // A null result leaves the object out of every group.
                if (result != null) {
                    collector.add(index, result);
                }
            } catch (Throwable ex) {
                return new GroupedResult(ScriptErrors.describe(ex, script, command.name()));
            }
        }

        // Reached when the script returned null for every evaluated object, or no object was
        // evaluated at all.
        if (collector.isEmpty()) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.script.returned.null"));
        }

        return collector.build(CoreMessages.getString("custom.group.column"));
    }

}
