package com.zendeno.core.calltree;

import com.zendeno.agent.filter.ClassFilter;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.data.CommandResponse;

/**
 * Source of profiling responses. The caller passes the expected response class, so the result
 * needs no cast.
 */
public interface ProfilingDataProvider
{
    /**
     * @param queryId an identifier of the query
     * @param commandType the command type
     * @param classFilter the filter to apply
     * @param responseClass the expected response class
     * @param <P> the response type
     * @return the response
     */
    <P extends CommandResponse> P getProfilingData(long queryId, CommandType commandType, ClassFilter classFilter,
            Class<P> responseClass);
}
