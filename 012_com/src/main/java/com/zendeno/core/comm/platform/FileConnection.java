/*
 * Serves a saved snapshot file through a SnapshotConnection in place of a live agent. During
 * connect, the load-status message ends the wait instead of CONNECTED, and the recording switches
 * do nothing.
 */
package com.zendeno.core.comm.platform;

import com.zendeno.core.trace.TraceStream;
import com.zendeno.core.comm.Event;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.SnapshotConnection;
import com.zendeno.core.comm.messages.LoadStatusMessage;

import java.io.File;
import java.io.IOException;

public class FileConnection extends BaseConnection {

    /**
     * A null configuration file defaults to config.xml in the .zendeno5 folder under the user's
     * home directory.
     */
    public FileConnection(File snapshotFile, File configurationFile) throws IOException {
        TraceStream traceStream = new TraceStream(null, null);
        if (configurationFile == null) {
            configurationFile = new File(System.getProperty("user.home"), ".zendeno5/config.xml");
        }
        channel = new SnapshotConnection(this, snapshotFile, 11, traceStream, configurationFile);
        connect();
    }

    public void recordCpuData(boolean enabled) {
    }

    public void recordAllocations(boolean enabled) {
    }

    /**
     * CONNECTED is swallowed so that only the load-status message opens the connect wait, and its
     * failed flag decides whether connect throws. All other events go to the base handler.
     */
    public void handleEvent(Event event) {
        boolean handled = false;
        if (event.getType() == Event.Type.CONNECTED) {
            handled = true;
        } else if (event.getType() == Event.Type.MESSAGE_RECEIVED) {
            MessagePayload payload = event.getPayload();
            if (payload instanceof LoadStatusMessage) {
                connectFailed = ((LoadStatusMessage)payload).isFailed();
                handled = true;
                releaseLatch();
            }
        }
        if (!handled) {
            super.handleEvent(event);
        }
    }

}
