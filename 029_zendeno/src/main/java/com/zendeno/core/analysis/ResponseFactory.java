/*
 * Builds the ProfilingData answer for one command type from the given connection.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.config.CommandType;
import com.zendeno.core.data.ProfilingData;

public interface ResponseFactory {
	ProfilingData createResponse(CommandType commandType, BaseConnection conn);
}
