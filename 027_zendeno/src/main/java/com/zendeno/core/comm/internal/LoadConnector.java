/*
 * Drives the loading of a snapshot file through the agent command protocol. The constructor picks
 * a local port, builds a LoadPerformer and starts it on its own thread, and initialize queues a
 * single LOAD_SNAPSHOT command. The reply to that command wraps the performer in a
 * HeapDumpResponse. When that response is processed, its version is stored and the performer is
 * notified. getSession blocks until another thread calls setSession, with lock as the shared
 * monitor.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.reply.HeapDumpResponse;
import com.zendeno.core.comm.reply.Response;
import com.zendeno.core.data2.CommandSession;
import com.zendeno.core.telemetry.SnapshotOptions;

import java.io.File;
import java.io.IOException;

public class LoadConnector extends AgentConnector {

    private final Object lock = new Object();
    
    protected LoadPerformer loadPerformer;
    protected SnapshotOptions session2;
    protected int version;

    public LoadConnector(AgentComListener acListener, File file, int options, SnapshotOptions snapshotOptions, File output) {
        // Host null and port 0 are placeholders that initPort replaces; 10000 is the retry limit
        // used by connect.
        super(acListener, null, 0, 10000, false);
        initPort();

        // createPerformer runs before session2 is assigned, so an override must not read session2.
        loadPerformer = createPerformer(file, options, output);
        
        this.session2 = snapshotOptions;
        new Thread(loadPerformer, "zendeno_LoadPerformer").start();
    }
    
    public File getSnapshotFile() {
        return loadPerformer.getFile();
    }

    public boolean isSnapshotValid() {
        return loadPerformer.checkSnapshot();
    }
    
    protected LoadPerformer createPerformer(File file, int options, File output) {
        return new SnapshotLoader(file, this, getPort(), options, output);
    }
    
    @Override
    protected void initialize() {
        queueSingleCommand(CommandType.LOAD_SNAPSHOT);
    }

    @Override
    protected Response processResponse(Response reply) throws IOException {
        Response reply2 = super.processResponse(reply);
        if(reply2 instanceof HeapDumpResponse) {
            HeapDumpResponse heapDumpResponse = (HeapDumpResponse)reply2;
            version = heapDumpResponse.getVersion();

            loadPerformer.snapshotLoaded(heapDumpResponse);
        }
        return reply2;
    }
    
    protected boolean isLegacyAgent() {
        // version stays 0 until a HeapDumpResponse is processed, so the connector counts as legacy
        // until then.
        return super.isLegacyAgent() || version < 17;
    }
    
    public static boolean isJpsFile(File file) {
        // The check ignores case, so "Dump.JPS" matches.
        return file.getName().toLowerCase().endsWith(".jps");
    }

    @Override
    public void setSession(CommandSession session) {
        synchronized (lock) {
            super.setSession(session);
            lock.notifyAll();
        }
    }

    @Override
    protected CommandSession getSession() {
        synchronized (lock) {
            if (super.getSession() == null) {
                try {
                    // Waits only once; if interrupted, the trace is printed and whatever session
                    // is set, possibly null, is returned.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return super.getSession();
        }
    }

    @Override
    public Response createResponse(CommandType commandType, DataReader parameters) throws IOException {
        Response reply;
        switch (commandType) {
        case LOAD_SNAPSHOT:
            session2.setSourceIfAbsent(this);
            reply = new HeapDumpResponse(session2, loadPerformer);
            break;
        default:
            reply = super.createResponse(commandType, parameters);
        }
        return reply;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
