/*
 * Creates an in-process agent session, connects to it, and then switches thread recording off. The
 * command is sent without waiting for a reply.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.SessionFactory;
import com.zendeno.core.comm.request.BooleanRequest;

import java.io.IOException;

public class InProcessConnection extends BaseConnection {
	public InProcessConnection() throws IOException {
		session = SessionFactory.createInProcess(this);
		connect();

		// disable thread recording
		session.send(CommandType.SET_RECORD_THREAD, new BooleanRequest(false));
	}
}
