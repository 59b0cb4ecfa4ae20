/*
 * Loads a heap dump file entirely in-process: no socket is opened, every command is handled
 * locally, and the hello and connect steps report success without I/O. The performer is a
 * HeapDumpLoader instead of a SnapshotLoader.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.reply.HeapDumpResponse;
import com.zendeno.core.comm.reply.Response;
import com.zendeno.core.telemetry.SnapshotOptions;

import java.io.File;
import java.io.IOException;

public class OfflineLoadConnector extends LoadConnector {

    public OfflineLoadConnector(AgentComListener acListener, File file, int options, SnapshotOptions snapshotOptions, File output) {
        super(acListener, file, options, snapshotOptions, output);
    }

    protected LoadPerformer createPerformer(File file, int options, File output) {
        // Bit 0x20 clear means compressed and bit 0x40 set means validate; for example, options
        // 0x40 gives compressed true and validate true, and 0x60 gives compressed false and
        // validate true.
        return new HeapDumpLoader(file, this, (options & 0x20) == 0, 
                (options & 0x40) > 0);
    }

    @Override
    protected boolean connect() {
        return true;
    }

    @Override
    public void initPort() {
        // no port needed
    }

    @Override
    protected void closeStreams() {
    }

    @Override
    protected boolean isAttachAllowed() {
        return false;
    }

    @Override
    protected boolean canHandleLocally(Command command) {
        return true;
    }

    @Override
    protected boolean sendHello() throws IOException {
        return true;
    }

    @Override
    protected void exchangeParams() throws IOException {
        // getSession blocks until a session has been set through setSession.
        bufferSize = getSession().getIdSize();
    }

    @Override
    protected Response runHandler(Command command) throws IOException {
        if (command.type == CommandType.CONNECT_SESSION) {
            connectSession();
            return null;
        } else
        if (command.type == CommandType.LOAD_SNAPSHOT) {
            session2.enableXml();
            return new HeapDumpResponse(session2, loadPerformer);
        } else
        return super.runHandler(command);
    }
}
