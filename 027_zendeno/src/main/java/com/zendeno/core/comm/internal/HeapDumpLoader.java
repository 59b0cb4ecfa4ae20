/*
 * Runs on a loader thread and parses the heap dump file with HprofReader, passing the result to
 * setHeapDump; compressed and validate are passed to the reader unchanged.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.communication.AbortException;
import com.zendeno.core.comm.reply.HeapDumpResponse;
import com.zendeno.core.hprof.HprofReader;

import java.io.File;
import java.io.IOException;

/**
 * Loads a heap dump file.
 * 
 * @see com.zendeno.core.hprof.HprofReader
 */
public class HeapDumpLoader extends LoadPerformer {
    private boolean compressed;
    private boolean validate;

    public HeapDumpLoader(File file, AgentCommunication agentCommunication, boolean compressed, boolean validate) {
        super(file, agentCommunication);
        this.compressed = compressed;
        this.validate = validate;
    }

    @Override
    public synchronized void run() {
        try {
            setHeapDump(new HprofReader(file, agentCommunication, compressed, validate));
        } catch(AbortException e) {
            setHeapDump(null);
        } catch (Throwable e) {
            setHeapDump(null);
        }
    }

    /**
     * Left empty because the heap dump is already set by run.
     */
    public void snapshotLoaded(HeapDumpResponse heapDumpResponse) throws IOException {
    }
}
