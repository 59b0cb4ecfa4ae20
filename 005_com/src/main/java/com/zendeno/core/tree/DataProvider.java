/*
 * Declares one lookup that loads profiling data of a requested type for a time, command type and
 * object descriptor.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.ProfilingData;

public interface DataProvider {
	<P extends ProfilingData> P getProfilingData(long time, CommandType commandType, ObjectReadable objectDescriptor,
			Class<P> resultClass);
}
