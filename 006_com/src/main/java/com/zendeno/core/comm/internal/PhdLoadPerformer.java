/*
 * Feeds a local PHD heap dump through the SnapshotCommunication command pipeline with no socket.
 * Opening, the library version check and Java-command checks all report success, and closing and
 * filler writes do nothing. The superclass constructor creates a HeapDumpLoadPerformer that loads
 * the file on its own thread. getBackend blocks until that thread publishes the snapshot.
 * GET_STATE and GET_LOAD_DATA are answered here in dispatch without contacting an agent.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.SnapshotLoadResponse;
import com.zendeno.core.model2.ProfileData;

import java.io.File;
import java.io.IOException;

public class PhdLoadPerformer extends SnapshotCommunication {
    public PhdLoadPerformer(AgentComListener parentListener, CommConfig commandSource, File file, int usedSections, ProfileData settings, File tmpUncompressed) {
        super(parentListener, commandSource, file, usedSections, settings, tmpUncompressed);
    }

    @Override
    protected SnapshotLoadPerformer createPerformer(File file, int usedSections, File tmpUncompressed) {
        // Runs from the superclass constructor; tmpUncompressed is dropped because
        // HeapDumpLoadPerformer expands compressed files itself.
        return new HeapDumpLoadPerformer(file, this, this.getCommandSource(), usedSections);
    }

    @Override
    public AgentInterface getProtocol() {
        return AgentInterface.latest();
    }

    @Override
    public FileFormat negotiate() {
        // Makes HeapDumpLoadPerformer build a PhdHeapSnapshot and makes checkSnapshot accept the
        // file without a config lookup.
        return FileFormat.PHD;
    }

    @Override
    protected void writeFiller() {
    }

    @Override
    protected boolean openConnection() {
        return true;
    }

    @Override
    protected void closeConnection() {
    }

    @Override
    protected boolean getStateFlags() {
        return false;
    }

    @Override
    protected boolean isJavaCommand(CommandRequest command) {
        return true;
    }

    @Override
    protected boolean checkLibraryVersion() throws IOException {
        return true;
    }

    @Override
    protected void readIdSize() throws IOException {
        // The id size comes from the loaded snapshot's version, so this call waits until the
        // performer thread has set the backend.
        this.idSize = this.getBackend().getVersion();
    }

    @Override
    protected ProfilingData dispatch(CommandRequest request) throws IOException {
        if (request.commandType == EvalRequestType.GET_STATE) {
            // GET_STATE only initializes; the null return means no response object.
            this.initialize();
            return null;
        } else if (request.commandType == EvalRequestType.GET_LOAD_DATA) {
            // Settings are finished before the response is built from them, the performer and this
            // connection.
            this.settings.finishLoad();
            return new SnapshotLoadResponse(this.settings, this.performer, this);
        } else {
            return super.dispatch(request);
        }
    }
}
