/*
 * Groups a set of heap objects by the string that a user script returns for each one, with the
 * script run by a remote agent. Objects are sent in batches: each object's id goes into a
 * ScriptObjectList, and the matching set id goes into an IdSet in the same order. flushGroup sends
 * a batch, maps each response entry back to its set id by position, and feeds the pair to a
 * ReportBuilder. A script error stops the run and returns the error message. Unless the connection
 * is remote and not JVMPI, nothing is sent, and the caller gets the "returned null" message.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.commands.heap.inspections.CustomGroupRequest;
import com.zendeno.core.comm.commands.heap.ScriptObjectList;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.data.ScriptResponse;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.RemoteConnection;
import com.zendeno.core.heap.FieldType;

import java.io.IOException;

public class CustomGrouping {
  private HeapAnalysis snapshot;

  public CustomGrouping(HeapAnalysis snapshot) {
    this.snapshot = snapshot;
  }

  public AgentCommand buildCustomGroup(SortedNodeList objects, CustomGroupRequest d)
          throws IOException {
    ReportBuilder<String> report = new ReportBuilder<String>(snapshot);

    // Sets the batch size to a tenth of the set, clamped to the range 200 to 10000. For example,
    // 500 objects give 50, which is raised to 200, and 300000 objects give 30000, which is cut to
    // 10000.
    int min = Math.min(Math.max(objects.size() / 10, 200), 10000);

    try {
      if (snapshot.getSettings() instanceof RemoteConnection &&
              snapshot.getSettings().latest() != AgentInterface.JVMPI) {
        ScriptObjectList objectList = new ScriptObjectList(d.getFirst(), d.getSecond(),
                d.getThird());
        IdSet ids = new IdSet();

        int count = objects.size();
        long done = 0;
        for (IntIterator it = objects.openCursor(); it.hasNext();) {
          // done is a long, so the progress product is computed in long arithmetic. An empty set
          // never enters the loop, so the division by count never runs.
          snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 100 / count);

          int id = (int) it.next();
          HeapObject obj = snapshot.getEntry(id);
          boolean isClass = obj.getType() == FieldType.CLASS;
          // A class object is sent as the id of its class descriptor, with the flag marking it as
          // a class.
          objectList.add(isClass ? obj.getClassDesc().getId() : obj.getId(), isClass);

          // ids must stay in the same order as objectList, because flushGroup resolves each
          // response index back to a set id with idAt.
          ids.add(id);

          if (ids.size() >= min) {
            objectList = flushGroup(report, objectList, ids);
          }
        }

        // Sends the final partial batch. flushGroup does nothing when the batch is empty, for
        // example when the last object exactly filled a batch.
        flushGroup(report, objectList, ids);
      }
    } catch (ScriptException e) {
      // A script failure ends the whole grouping, and the message is returned as a HeapDumpSetData
      // instead of a report.
      return new HeapDumpSetData(e.getMessage());
    }

    if (report.isBelowThreshold()) {
      return new InspectionMessage("The script returned null for all objects in this set.");
    }

    return report.toReport("Custom Group");
  }

  private ScriptObjectList flushGroup(ReportBuilder<String> report, ScriptObjectList objectList,
                                      IdSet ids)
          throws IOException, ScriptException {
    // Sends the batch as a HEAP_DUMP_STRING_SCRIPT command. It then clears ids and returns a new
    // empty list for the caller to keep filling. When the batch is empty, it returns the list
    // unchanged.
    if (ids.size() > 0) {
      ScriptResponse response = (ScriptResponse) snapshot.getSettings().sendCommand(
              CommandType.HEAP_DUMP_STRING_SCRIPT, objectList);
      if (response.getThrowable() != null) {
        throw new ScriptException(response.getThrowable());
      }

      for (ScriptResponse.Entry entry : response.getEntries()) {
        // An entry whose index lies outside the current batch is ignored.
        if (entry.getObjectIndex() < ids.size()) {
          report.addObject(ids.idAt(entry.getObjectIndex()), entry.getValue());
        }
      }

      ids.clear();
      objectList = new ScriptObjectList();
    }
    return objectList;
  }

  private static class ScriptException extends Exception {
    private ScriptException(String s) {
      super(s);
    }
  }
}
