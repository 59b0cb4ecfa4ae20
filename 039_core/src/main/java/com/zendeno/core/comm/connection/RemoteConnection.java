/*
 * Opens a session to an agent at the given host and port with the given timeout, then connects.
 * Once the connection succeeds, it turns thread recording off without waiting for a reply.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.SessionFactory;
import com.zendeno.core.comm.request.BooleanRequest;

import java.io.IOException;

public class RemoteConnection extends BaseConnection {
	public RemoteConnection(String host, int port, int timeout) throws IOException {
		session = SessionFactory.createRemote(host, port, timeout, null, this);
		connect();

		// disable thread recording
		session.send(CommandType.SET_RECORD_THREAD, new BooleanRequest(false));
	}
}
