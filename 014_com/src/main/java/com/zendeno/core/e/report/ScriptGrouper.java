/*
 * Groups a set's objects by the strings a remote script returns for them, and only when the
 * snapshot's source is an SshConnection. Each object contributes an item to a ClassBundleRequest,
 * and its id goes into a parallel list. When the list reaches the batch threshold, the batch is
 * sent and each reply entry's offset is mapped back to an id in that list. A script error reported
 * in the reply aborts the whole grouping and returns the error text.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.analysis.walk.BatchUtils;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.SshConnection;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProbeInfo2;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.messages.ClassBundleRequest;
import com.zendeno.core.messages.parameters.FileGroupingParameters;
import com.zendeno.core.comm.status.ProgressPhase;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.primitives.lists.ArrayIntSequence;
import com.zendeno.core.util.primitives.lists.NodeAnnotation;

import java.io.IOException;

public class ScriptGrouper
{
    private HeapAnalysis snapshot;

    public ScriptGrouper(HeapAnalysis snapshot)
    {
        this.snapshot = snapshot;
    }

    public ProfilingData groupByScript(HeapObjectSet set, FileGroupingParameters parameters) 
        throws IOException 
    {
        KeyedDataSet<String> data = new KeyedDataSet<String>(snapshot);
        // Number of objects collected before a request is sent.
        int batchSize = BatchUtils.batchThreshold(set);
        try {
            if (snapshot.getSource() instanceof SshConnection) {
                ClassBundleRequest request = new ClassBundleRequest(parameters.getFile(), 
                    parameters.getPrefix(), parameters.getSuffix());
                NodeAnnotation records = new ArrayIntSequence();

                int max = set.getCount();
                long count = 0;
                for (IntIterator i = set.iterateObjects(); i.hasNext();) {
                    snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ((++count) * 100) / max);
                    
                    int objectId = i.next();
                    ObjectInfo entry = snapshot.getEntryAt(objectId);
                    boolean isClass = entry.getKind() == HeapObjectType.CLASS;
                    // Class objects send their class id with the flag true; every other object
                    // sends its retained size with the flag false.
                    request.addItem(isClass 
                        ? entry.getObject().getClassId() 
                        : entry.getRetainedSize(), isClass);
                    // The id's position here equals its item's position in the request, which is
                    // how reply offsets are mapped back.
                    records.add(objectId);
                    if (records.size() >= batchSize) {
                        // flushGroup returns a fresh request, so items already sent are not sent
                        // again.
                        request = flushGroup(data, request, records);
                    }
                }

                // Sends any remaining partial batch; an empty list makes this a no-op.
                flushGroup(data, request, records);
            }
        } catch (ScriptException ex) {
            return new HeapDumpSetData(ex.getMessage());
        }
        if (data.isBelowThreshold()) {
            return new HeapDumpSetCollection(
                "The script returned null for all objects in this set.");
        }
        return data.toResult("Custom Group");
    }

    /**
     * Sends the pending batch, records each returned name against its object, then clears the id
     * list and returns a new empty request; with no pending ids the same request is returned
     * unchanged.
     */
    private ClassBundleRequest flushGroup(KeyedDataSet<String> data, ClassBundleRequest request, 
            NodeAnnotation records) throws IOException, ScriptException 
    {
        if (records.size() > 0) {
            ProbeInfo2 result = (ProbeInfo2) snapshot.getSource().request(
                CommandType.HEAP_DUMP_STRING_SCRIPT, request);
            // A non-null path in the reply is treated as error text and thrown as a
            // ScriptException.
            if (result.getPath() != null) {
                throw new ScriptException(result.getPath());
            }
            for (ProbeInfo2.Entry entry : result.getEntries()) {
                // Reply entries whose offset falls outside the current batch are ignored.
                if (entry.getOffset() < records.size()) {
                    data.toTopResult(records.getName(entry.getOffset()), entry.getName());
                }
            }
            records.flush();
            // Requests after the first batch use the no-argument constructor, without the file,
            // prefix and suffix.
            request = new ClassBundleRequest();
        }
        return request;
    }


    /**
     * Checked exception that carries the script's error text out of flushGroup to groupByScript.
     */
    private static class ScriptException extends Exception
    {
        private ScriptException(String message)
        {
            super(message);
        }
    }

}
