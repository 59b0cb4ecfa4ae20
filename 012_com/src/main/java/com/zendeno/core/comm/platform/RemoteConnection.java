/*
 * Opens a LiveConnection to the agent at the given host and port with the given timeout. connect
 * blocks until the agent connects or fails with an IOException, and thread recording is then
 * switched off without awaiting a reply.
 */
package com.zendeno.core.comm.platform;

import com.zendeno.core.comm.requests.BooleanRequest;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.LiveConnection;

import java.io.IOException;

public class RemoteConnection extends BaseConnection {

    public RemoteConnection(String host, int port, int connectionTimeout) throws IOException {
        channel = new LiveConnection(host, port, connectionTimeout, null, this);
        connect();
        channel.enqueue(CommandType.SET_RECORD_THREAD, new BooleanRequest(false));
    }

}
