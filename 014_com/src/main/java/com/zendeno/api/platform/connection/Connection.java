package com.zendeno.api.platform.connection;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.ProbeInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;

import java.util.Collection;
import java.util.Set;

/**
 * Common access to profiling data. ConnectionFactory returns local agent, remote agent and
 * snapshot connections through this type, so callers do not depend on where the data comes from.
 */
public interface Connection {
    /**
     * ConnectionFactory caches the local connection and keeps returning that same instance after
     * close, so closing it affects every caller of getLocalConnection.
     */
    void close();

    /**
     * Turns CPU data recording on or off on the connected agent.
     */
    void recordCpuData(boolean enabled);

    /**
     * Turns allocation recording on or off on the connected agent.
     */
    void recordAllocations(boolean enabled);

    /**
     * payloadName uses the same naming as getPayloadHotspots, such as the builtin names declared
     * in Payload.
     */
    void recordPayload(boolean enabled, String payloadName);

    /**
     * The two maps in ProbeInfo translate between probe ids and descriptions in both directions.
     */
    ProbeInfo getProbeInfo();
    
    // ############ CPU PROFILING DATA ############

    /**
     * Retrieves CPU profiling values for the specified threads grouped by the thread aggregation level.
     */
    CpuHotspots getCpuHotspots(Collection<ThreadInfo> threads, Aggregation aggregation, ThreadStatus threadFilter, boolean fullDescription);

    /**
     * Creates the view of the backtrace for a single execution time value.
     */
    Tree getCpuHotspotBacktrace(ProfilingValue calleeValue);

    /**
     * Retrieves payload profiling values for the specified threads grouped by the thread aggregation level.
     *
     * @param payloadName name of the payload: e.g. builtin.ExceptionProbe
     */
    Collection<? extends ProfilingValue> getPayloadHotspots(String payloadName, Collection<ThreadInfo> threads, Aggregation aggregation, ThreadStatus threadFilter);

    /**
     * Creates the view of the backtrace for a single payload value.
     */
    Tree getPayloadHotspotBacktrace(ProfilingValue calleeValue);

    /**
     * Retrieves the complete call tree grouped by the thread aggregation level.
     */
    Tree getCpuTree(Collection<ThreadInfo> threads, Aggregation aggregation, ThreadStatus threadFilter);

    /**
     * Returns a list of all threads.
     */
    Collection<ThreadInfo> getThreadInfos();

    // ############ MEMORY RECORDING DATA ############

    /**
     * Returns a {@code Set} of {@code HeapValue} structures for all object types.
     *
     * @see HeapValue#getDescriptor(Connection)
     * @see HeapValue#getShallowSize()
     */
    Set<HeapValue> getTotalHeapUsage();

    /**
     * Retrieves the memory usage during the recording.
     */
    RecordedHeapUsage getRecordedHeapUsage(boolean colorDifferences);

    /**
     * Retrieves allocation profiling values grouped using the specified aggregation level
     * for the given descriptors.
     */
    Tree getAllocationTree(Aggregation allocationAggregation, Liveness objectScope, Descriptor[] descriptors, boolean includeArrays);

    /**
     * Retrieves allocation profiling values grouped using the specified aggregation level.
     */
    Tree getAllocationTree(Aggregation calleeAggregation, Liveness objectScope, String analysisAggregation, boolean includeArrays);

    /**
     * Retrieves allocation hotspots for the given descriptors.
     */
    AllocationHotspots getAllocationHotspots(Aggregation allocationAggregation, Liveness objectScope, Descriptor[] descriptors, boolean includeArrays, boolean aggregatedValues);

    /**
     * Retrieves allocation hotspots using the given filter.
     */
    AllocationHotspots getAllocationHotspots(Aggregation allocationAggregation, Liveness objectScope, String filter, boolean includeArrays, boolean aggregatedValues);

    /**
     * Creates the view of the backtrace for a single allocation value.
     */
    Tree getAllocationHotspotBacktrace(ProfilingValue calleeValue);
}
