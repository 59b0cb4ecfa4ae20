/*
 * Connects through an OfflineConnection bound to this listener and waits for it. It then enqueues
 * a request that switches thread recording off, without waiting for a reply.
 */
package com.zendeno.core.comm.platform;

import com.zendeno.core.comm.requests.BooleanRequest;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.OfflineConnection;

import java.io.IOException;

public class LocalConnection extends BaseConnection {

    public LocalConnection() throws IOException {
        channel = new OfflineConnection(this);
        connect();
        channel.enqueue(CommandType.SET_RECORD_THREAD, new BooleanRequest(false));
    }

}
