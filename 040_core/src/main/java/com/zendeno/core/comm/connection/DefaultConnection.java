/*
 * Connects to a profiling agent through the default session. It blocks in connectSync until the
 * agent answers or IOException is thrown, then sends a startup option of false.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.SnapshotSessionFactory;
import com.zendeno.core.comm.commands.BooleanRequest;

import java.io.IOException;

public class DefaultConnection extends ProfilerConnection {

    public DefaultConnection() throws IOException {
        agent = SnapshotSessionFactory.createDefaultSession(this);
        connectSync();
        agent.sendCommand(CommandType.STARTUP_OPTION, new BooleanRequest(false));
    }
}
