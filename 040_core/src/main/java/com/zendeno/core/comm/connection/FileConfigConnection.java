/*
 * Opens a snapshot file as a connection, using the given configuration file or one in the home
 * directory, and blocks until the session reports its status. Success comes from a StatusResult
 * rather than from the CONNECTED event, and the recording switches are ignored.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.SnapshotSessionFactory;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.StatusResult;
import com.zendeno.core.comm.events.AgentComEvent;
import com.zendeno.core.settings.SessionSettings;

import java.io.File;
import java.io.IOException;

public class FileConfigConnection extends ProfilerConnection {

    public FileConfigConnection(File snapshotFile, File configFile) throws IOException {
        SessionSettings sessionSettings = new SessionSettings(null, null);
        if (configFile == null) {
            // fall back to the default configuration file
            configFile = new File(System.getProperty("user.home"), ".zendeno7/config.xml");
        }
        // The session must exist before connectSync, which connects it and then waits for
        // handleMessage to release the latch.
        agent = SnapshotSessionFactory.createFileSession(this, ArchiveFormat.NONE, snapshotFile, 11, sessionSettings, configFile);
        connectSync();
    }

    public void handleMessage(AgentComEvent event) {
        boolean handled = false;
        // CONNECTED is consumed without releasing the latch, so connectSync keeps waiting until a
        // StatusResult arrives and sets connectFailed from it.
        if (event.getEventType() == AgentComEvent.EventType.CONNECTED) {
            handled = true;
        } else if (event.getEventType() == AgentComEvent.EventType.DATA) {
            AgentCommand command = event.getData();
            if (command instanceof StatusResult) {
                connectFailed = ((StatusResult) command).isFailed();
                handled = true;
                releaseLatch();
            }
        }
        // Every other event, including DATA that is not a StatusResult, falls through to the base
        // handling, which may store it as a request response.
        if (!handled) {
            super.handleMessage(event);
        }
    }

    public void recordCpuData(boolean flag) {
        // can't change this for file-based connections
    }

    public void recordAllocations(boolean flag) {
        // can't change this for file-based connections
    }
}
