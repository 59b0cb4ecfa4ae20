/*
 * Groups heap objects by the text a script returns for each of them, evaluated remotely through an
 * `AgentConnection`. Objects are sent in batches of `ObjectFilter.batchSize` entries, their IDs
 * kept in `scrap` in batch order so that returned indices can be mapped back. A script error stops
 * grouping and is returned as the result's message.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.client.AgentConnection;
import com.zendeno.core.snapshot.EntryListData;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.base.request.params.ScriptInput;
import com.zendeno.core.base.request.params.heap.ScriptRequest;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.e.heapquery.ObjectFilter;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.impl.IntervalSet;
import com.zendeno.core.util.collections.intervals.Intervals;

import java.io.IOException;

public class ScriptGrouper {
  private HeapAnalysis session;

  public ScriptGrouper(HeapAnalysis session) {
    this.session = session;
  }

  public ProfilingData groupByScript(ObjectPage resultSet, ScriptRequest scriptRequest)
      throws IOException {
    GroupedResults<String> results = new GroupedResults<>(session);

    int maxObjects = ObjectFilter.batchSize(resultSet);

    try {
      // For any other dump reader no script runs and `results` stays empty.
      if (session.getDumpReader() instanceof AgentConnection) {
        ScriptInput scriptInput = new ScriptInput(scriptRequest.getScript(),
            scriptRequest.getOptions(), scriptRequest.getTarget());

        Intervals scrap = new IntervalSet();

        int dataSetSize = resultSet.size();
        long progress = 0;

        IntIterator iter = resultSet.iterator();
        while (iter.hasNext()) {
          session.reportProgress(ProgressState.CREATING_DATA_SET, ++progress * 100 / dataSetSize);

          int id = iter.next();
          ObjectInfo entry = session.readHeapItem(id);
          // Class objects send their class ID with the self flag set; other objects send their
          // retained size.
          boolean includeSelf = entry.getType() == HeapObjectType.CLASS;

          scriptInput.add(includeSelf ? entry.getObject().getClassId() : entry.getRetainedSize(), includeSelf);

          scrap.add(id);

          // A batch is sent once it holds `maxObjects` IDs, and the input returned by `flush`
          // replaces the used one.
          if (scrap.size() >= maxObjects) {
            scriptInput = flush(results, scriptInput, scrap);
          }
        }
        // Sends the final partial batch; `flush` skips it when the batch is empty.
        flush(results, scriptInput, scrap);
      }
    } catch (ScriptException e) {
      return new HeapDumpSetData(e.getMessage());
    }

    if (results.isBelowThreshold()) {
      return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.script.returned.null"));
    }

    return results.toResult(CoreMessages.getString("custom.group.column"));
  }

  /**
   * Sends the batch and maps each returned index back to an ID in `scrap`, grouping that object
   * under the returned text. A non-null label on the reply is treated as the script's error
   * message.
   */
  private ScriptInput flush(GroupedResults<String> results, ScriptInput scriptInput, Intervals scrap)
      throws IOException, ScriptException {
    if (scrap.size() > 0) {
      EntryListData JEntryList = (EntryListData)
          session.getDumpReader().request(CommandType.HEAP_DUMP_STRING_SCRIPT, scriptInput);

      if (JEntryList.getLabel() != null) {
        throw new ScriptException(JEntryList.getLabel());
      }

      // each returned entry refers by index to an object of the current batch
      for (EntryListData.Entry entry : JEntryList.getEntries()) {
        // Indices beyond the batch are ignored.
        if (entry.getIndex() >= scrap.size()) {
          continue;
        }

        int objectID = scrap.get(entry.getIndex());
        results.addObject(objectID, entry.getText());
      }

      // The batch is reset so that indices of the next reply start at zero again.
      scrap.clear();

      scriptInput = new ScriptInput();
    }

    return scriptInput;
  }

  private static class ScriptException extends Exception {
    private ScriptException(String message) {
      super(message);
    }
  }
}
