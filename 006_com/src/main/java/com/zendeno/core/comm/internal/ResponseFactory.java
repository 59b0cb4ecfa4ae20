/*
 * Builds the ProfilingData response object for a command type, given the connection it arrived on.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.response.ProfilingData;

public interface ResponseFactory {
    ProfilingData createResponse(EvalRequestType commandType, AbstractConnection connection);
}
