/*
 * Produces the data answering one command type for a client.
 */
package com.zendeno.core.client;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.ProfilingData;

public interface RequestHandler {
  ProfilingData handle(CommandType type, ClientBase client);
}
