/*
 * Feeds a local HPROF heap dump through the SnapshotCommunication command pipeline with no socket.
 * The overrides report success for opening, the version check and Java-command checks, and do
 * nothing on close or filler writes. The loading itself runs in a HeapDumpLoadPerformer created by
 * the superclass constructor. Commands that need the dump go through getBackend, which blocks
 * until that performer sets the backend. GET_STATE and GET_LOAD_DATA are answered locally in
 * dispatch rather than by an agent.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.analysis.HeapDumpConnection;
import com.zendeno.core.heap.hprof.HprofSnapshot;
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

public class HprofLoadPerformer extends SnapshotCommunication {
    public HprofLoadPerformer(AgentComListener parentListener, CommConfig commandSource, File file, int usedSections, ProfileData settings, File tmpUncompressed) {
        super(parentListener, commandSource, file, usedSections, settings, tmpUncompressed);
    }

    @Override
    protected SnapshotLoadPerformer createPerformer(File file, int usedSections, File tmpUncompressed) {
        // tmpUncompressed is not passed on because HeapDumpLoadPerformer does its own
        // decompression. This override runs from the superclass constructor, before any subclass
        // field would be set.
        return new HeapDumpLoadPerformer(file, this, this.getCommandSource(), usedSections);
    }

    @Override
    public AgentInterface getProtocol() {
        return AgentInterface.latest();
    }

    @Override
    public FileFormat negotiate() {
        // Selects HprofSnapshot in HeapDumpLoadPerformer.run and is what checkSnapshot validates
        // against.
        return FileFormat.HPROF;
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
        // The id size is taken from the loaded dump's version; getBackend waits here until the
        // performer thread has published the snapshot.
        this.idSize = this.getBackend().getVersion();
    }

    @Override
    public long getTimeOffset() {
        HeapDumpConnection dumpCon = this.getBackend();
        // For an HprofSnapshot the offset is what closeStreams returns; any other backend falls
        // back to the inherited offset.
        return dumpCon instanceof HprofSnapshot ? ((HprofSnapshot)dumpCon).closeStreams() : super.getTimeOffset();
    }

    @Override
    protected ProfilingData dispatch(CommandRequest request) throws IOException {
        if (request.commandType == EvalRequestType.GET_STATE) {
            // GET_STATE only triggers initialize(); a null result means there is no response
            // object to deliver.
            this.initialize();
            return null;
        } else if (request.commandType == EvalRequestType.GET_LOAD_DATA) {
            // finishLoad runs before the response is built, so the response sees completed
            // settings.
            this.settings.finishLoad();
            return new SnapshotLoadResponse(this.settings, this.performer, this);
        } else {
            return super.dispatch(request);
        }
    }
}
