/*
 * Runs a grouping script on the connected agent for each object of a set and turns the names it
 * returns into a "Custom Group" report. Objects are sent in batches: buildCustomGroup fills a
 * ClassFilesMessage and a parallel IdSet. runScriptBatch sends them, maps each reply item back to
 * its object through the item's index into the IdSet, and then clears the set. A script error
 * reported by the agent ends the run with a message result.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.NamedItem;
import com.zendeno.core.comm.response.NamedItemsMessage;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.c.request.ClassFilesMessage;
import com.zendeno.core.comm.c.request.grouping.CustomGroupingRequest;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.LoadInfoConnection;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.IOException;
import java.util.Iterator;

public class CustomGroupBuilder {

  private HeapAnalysis session;

  public CustomGroupBuilder(HeapAnalysis session) {
    this.session = session;
  }

  public ProfilingData buildCustomGroup(ObjectSet set, CustomGroupingRequest request) throws IOException {
    ResultTable resultTable = new ResultTable(session);
    // The batch size is a tenth of the set, held between 200 and 10000; for example, 50 objects
    // give 200 and 5,000,000 objects give 10000.
    int blockSize = Math.min(Math.max(set.getSize() / 10, 200), 10000);
    try {
      // Only a LoadInfoConnection host that is not using JVMPI evaluates scripts. Otherwise
      // nothing is added, and the empty-table message is returned.
      if ((session.getHost() instanceof LoadInfoConnection) &&
          session.getHost().getProtocol() != AgentInterface.JVMPI) {
        ClassFilesMessage message = new ClassFilesMessage(request.getFile(), request.getName(), request.getLabel());
        IdSet ids = new IdSet();
        int size = set.getSize();
        long count = 0;
        for (LongIterator cursor = set.getHeader(); cursor.hasNext(); ) {
          session.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 100 / size);
          int objectId = (int) cursor.next();
          HeapObjectInfo info = session.getHeapItem(objectId);
          boolean isClass = info.getKind() == HeapItemType.CONCRETE_CLASS;
          // Class objects are sent by class id and other objects by retained size, with the flag
          // telling the agent which one it received.
          message.addEntry(isClass ? info.getClassInfo().getClassId() : info.getRetainedSize(), isClass);
          ids.add(objectId);
          // the script is evaluated in batches of blockSize objects
          if (ids.size() >= blockSize) {
            message = runScriptBatch(resultTable, message, ids);
          }
        }
        // Flushes the remaining objects; an empty IdSet sends nothing.
        runScriptBatch(resultTable, message, ids);
      }
    } catch (ScriptException error) {
      return new HeapDumpSetData(error.getMessage());
    }
    if (resultTable.hasNoEntries())
      return new HeapDumpSetCollection("The script returned null for all objects in this set.");
    else
      return resultTable.toReport("Custom Group");
  }

	private ClassFilesMessage runScriptBatch(ResultTable resultTable, ClassFilesMessage message,
										 IdSet ids) throws IOException, ScriptException {
		if (ids.size() > 0) {
	     NamedItemsMessage result = (NamedItemsMessage) session.getHost().sendSync(
	         EvalRequestType.HEAP_DUMP_STRING_SCRIPT, message);
	     if (result.getLabel() != null)
	       throw new ScriptException(result.getLabel());
	     for (Iterator iter = result.getItems().iterator(); iter.hasNext();) {
	       NamedItem item = (NamedItem) iter.next();
	       // Item codes are positions in ids, and codes past its end are dropped.
	       if (item.getCode() < ids.size())
	         resultTable.add(ids.get(item.getCode()), item.getName());
	     }
	     ids.clear();
	     message = new ClassFilesMessage();
	   }
		return message;
	}

}
