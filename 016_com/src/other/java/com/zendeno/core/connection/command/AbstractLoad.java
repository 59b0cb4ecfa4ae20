/*
 * Runs a load entirely in-process. It keeps the SocketLoad command machinery but stubs out every
 * socket step, so connecting, version negotiation and retries succeed without a network, and every
 * command is treated as locally handled. Commands flow through executeOnHandler, which answers
 * state and load-data requests itself and passes the rest to the handleDefaultCommand hook that
 * subclasses replace. The id size comes from the snapshot reader, whose getter blocks until a
 * handler is set.
 */
package com.zendeno.core.connection.command;

import com.zendeno.core.connection.CommandType;
import com.zendeno.core.connection.SessionOptions;
import com.zendeno.core.connection.event.ConnectionHost;
import com.zendeno.core.connection.response.CommandResponse;
import com.zendeno.core.connection.response.LoadDataResponse;
import com.zendeno.core.data.DataSink;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.ThreadDump;
import com.zendeno.core.snapshot.DataHandler;
import com.zendeno.core.util.collection.primitive.LongMap;

import java.io.File;
import java.io.IOException;

public abstract class AbstractLoad extends SocketLoad {

    public AbstractLoad(ConnectionHost connection, boolean background, File output, SessionOptions
            sessionOptions, DataSink dataSink, File snapshotRestoreFile, String primaryHintId,
            boolean fromImport, DataHandler dataHandler, File dw)
    {
        super(connection, background, output, sessionOptions, dataSink, snapshotRestoreFile,
                primaryHintId, fromImport, dataHandler, dw);
    }

    @Override protected void takeNextCommand() {
    }

    /**
     * Empty, so the connect() call in the SocketLoad constructor does nothing for these loads.
     */
    @Override protected void connect() {
    }

    @Override protected boolean connectWithRetries() {
        return true;
    }

    @Override protected void closeSocket() {
    }

    @Override protected boolean isLoopbackConnection() {
        return false;
    }

    @Override protected boolean isLocallyHandled(Command command) {
        return true;
    }

    @Override protected boolean negotiateVersion() throws IOException {
        return true;
    }

    @Override protected LoadPerformer createPerformer(
            File output, SessionOptions sessionOptions, boolean background,
            File snapshotRestoreFile, String primaryHintId, boolean fromImport,
            DataHandler dataHandler, File dw, LoadPerformer.Listener listener)
    {
        // Uses a heap-dump performer. This method runs from the parent constructor, so it must
        // rely only on its arguments.
        return new HeapDumpLoadPerformer(output, this, sessionOptions, background, fromImport, dataHandler, dw, listener);
    }

    @Override protected void negotiateIdSize() throws IOException {
        // getHandler2 blocks until setHandler has supplied a reader, so this call waits for it.
        idSize=getHandler2().getIdSize();
    }

    protected LoadDataResponse sendResyncPadding() {
        return new LoadDataResponse(dataSink, performer, this);
    }

    @Override
    protected CommandResponse executeOnHandler(Command command) throws IOException {
        // GET_STATE yields no response object; publishing the state is the whole reply.
        if (command.type==CommandType.GET_STATE) {
            publishState();
            return null;
        }
        if (command.type==CommandType.GET_LOAD_DATA) {
            // The sink is attached to this load before the response that feeds it is created.
            dataSink.attach(this);
            return sendResyncPadding();
        }
        return handleDefaultCommand(command);
    }

    /**
     * Hook for commands other than GET_STATE and GET_LOAD_DATA; subclasses override it to answer
     * from their own source.
     */
    protected CommandResponse handleDefaultCommand(Command command) throws IOException {
        return super.executeOnHandler(command);
    }

    @Override protected void updateRootThread() {
    }

    public void addThreadDump(ThreadDump threadDump) {
        // Synchronizes on the inherited threads map, keyed by thread id, so concurrent additions
        // and readers holding the same lock see a consistent map.
        synchronized (threads) {
            threads.put(threadDump.getThreadId(), threadDump);
        }
    }

    public LongMap<ClassDesc> getThreadDumps() {
        return getClassDescRegistry().getAll();
    }
}
