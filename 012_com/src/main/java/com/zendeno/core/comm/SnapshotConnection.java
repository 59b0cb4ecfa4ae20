/*
 * Opens a session backed by a saved snapshot file instead of a live agent: the constructor starts
 * a LoadPerformer against this connection's port, the session asks for load data, and the reply
 * packet for that request is built as a SnapshotLoad tied to the trace callback and the loader.
 */
package com.zendeno.core.comm;

import com.zendeno.core.comm.messages.SnapshotLoad;
import com.zendeno.core.trace.TraceStream;

import java.io.File;
import java.io.IOException;

public class SnapshotConnection extends AbstractConnection {
    // available sections
    public static final int SECTION_FLAG_1    =  1;
    public static final int SECTION_FLAG_2    =  2;
    public static final int SECTION_FLAG_4    =  4;
    public static final int SECTION_FLAG_8    =  8;
    public static final int SECTION_FLAG_16   = 16;
    /**
     * Mask of all five flags: 1+2+4+8+16 = 31.
     */
    public static final int ALL_SECTIONS      = 31;

    private LoadPerformer loadPerformer;
    private TraceStream callback;

    public SnapshotConnection(AgentListener domAdapter, File file, int usedSections, TraceStream callback, File configFile) {
        super(domAdapter, null, 0, 10000, false);
        initCommunication();
        loadPerformer = new LoadPerformer(file, getPort(), usedSections, configFile);
        this.callback = callback;
        // LoadPerformer is itself a Thread; wrapping it still runs its run() on a new thread,
        // which exits the process if the load reports failure.
        new Thread(loadPerformer).start();
    }

    public SnapshotConnection(AgentListener domAdapter, File file, TraceStream callback, File configFile) {
        this(domAdapter, file, ALL_SECTIONS, callback, configFile);
    }

    protected void initSession() {
        AgentComWriter.QueuedCommand qc = new AgentComWriter.QueuedCommand(CommandType.GET_LOAD_DATA, null, nextEventId());
        queueAndWrite(qc);
    }

    /**
     * The load-data reply reads nothing from in; the callback is attached to this connection
     * before the packet is made.
     */
    public MessagePayload createPacket(CommandType type, IdDataInput in) throws IOException {
        MessagePayload mp;
        if (type == CommandType.GET_LOAD_DATA) {
            callback.attach(this);
            mp =  new SnapshotLoad(callback, loadPerformer);
        } else {
            mp = super.createPacket(type, in);
        }
        return mp;
    }
}
