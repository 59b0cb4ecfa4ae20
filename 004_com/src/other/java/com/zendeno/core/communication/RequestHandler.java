/*
 * Callback that produces a Response for a command type, given a communication thread.
 */
package com.zendeno.core.communication;

import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.data.Response;

public interface RequestHandler {
	Response handle(CommandType reqTypeForCommand, AgentCommunicationThread readerImpl);
}
