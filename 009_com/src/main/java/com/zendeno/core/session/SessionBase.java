/*
 * Shared base for file-backed sessions: it is never live, accepts every command, supports reload,
 * loads through a FileLoadTask and takes its id size from the loader. processCommand answers state
 * requests itself, registers the session before building load data, and hands every other command
 * to dispatchCommand, which subclasses override and which by default returns to the superclass
 * handling.
 */
package com.zendeno.core.session;

import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.mapping.AgentMode;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.LoadOptions;
import com.zendeno.core.source.context.SourceContext;
import com.zendeno.core.source.event.CallTreeEvent;
import com.zendeno.core.source.event.SessionEvent;
import com.zendeno.core.state.SessionState;
import com.zendeno.core.util.collections.longmap.Cache;

import java.io.File;
import java.io.IOException;

public abstract class SessionBase extends ZendeNoSource {
    public SessionBase(SourceContext context, boolean verbose, File file, LoadOptions options, SessionState state, File snapshotFile, String title, boolean checked, AgentMode mode, File mappingFile) {
        super(context, verbose, file, options, state, snapshotFile, title, checked, mode, mappingFile);
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected void onClose() {
    }

    @Override
    protected boolean supportsReload() {
        return true;
    }

    @Override
    protected void onLoaded() {
    }

    @Override
    protected boolean isLive() {
        return false;
    }

    @Override
    protected boolean acceptsCommand(Command2 command) {
        return true;
    }

    @Override
    protected boolean shouldLoad() throws IOException {
        return true;
    }

    @Override
    protected LoadTask createLoadTask(File file, LoadOptions options, boolean verbose, File snapshotFile, String title, boolean checked, AgentMode mode, File mappingFile, LoadTask.Listener listener) {
        // Every file session loads through FileLoadTask, which picks the reader by session type.
        return new FileLoadTask(file, this, options, verbose, checked, mode, mappingFile, listener);
    }

    @Override
    protected void initIdSize() throws IOException {
        // Needs a loader to be set first; JfrSession overrides this with a fixed size.
        this.idSize = this.getLoader().getIdSize();
    }

    @Override
    protected SessionEvent processCommand(Command2 command) throws IOException {
        if (command.type == CommandType.GET_STATE) {
            this.sendState();
            // State is sent through sendState, so no event is returned.
            return null;
        } else if (command.type == CommandType.GET_LOAD_DATA) {
            // Registration happens before newLoadData, which receives the same registry.
            this.registry.register(this);
            return this.newLoadData();
        } else {
            return this.dispatchCommand(command);
        }
    }

    protected CallTreeEvent newLoadData() {
        return new CallTreeEvent(this.registry, this.state, this);
    }

    protected SessionEvent dispatchCommand(Command2 command) throws IOException {
        // Calls the superclass processCommand directly, skipping the GET_STATE and GET_LOAD_DATA
        // handling above.
        return super.processCommand(command);
    }

    @Override
    protected void onDispose() {
    }

    public void putThread(ThreadRecord snapshot) {
        // Uses the same lock as HprofSession.findThread, so stores and lookups do not interleave.
        synchronized(this.threadSnapshots) {
            this.threadSnapshots.store(snapshot.getThreadId(), snapshot);
        }
    }

    public Cache<ClassDescriptor2> getThreadEntries() {
        return this.getThreadData().getEntries();
    }
}
