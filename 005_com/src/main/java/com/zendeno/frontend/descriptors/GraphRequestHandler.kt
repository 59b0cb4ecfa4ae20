/*
 * Turns graph requests into agent calls and sends the built graphs back. `handle` picks an agent
 * command by request type, and `connection.execute` delivers the reply's root node. The request
 * object travels with that root as the tracking data. Graph building then runs on the given
 * executor, so the connection's callback thread does not do it. `fetchGraph` always ends by
 * handing exactly one `DataCommand` to the caller's callback: either the graph or an error.
 */
package com.zendeno.frontend.descriptors

import com.zendeno.agent.io.ObjectReadable
import com.zendeno.core.alloctree.AllocTreeMode
import com.zendeno.core.alloctree.LimitedAllocTreeRequest
import com.zendeno.core.base.AgentConnection
import com.zendeno.core.base.CommandType
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.calltree.request.ClassFilter
import com.zendeno.core.calltree.request.MethodCallRecordingType
import com.zendeno.core.calltree.request.ProbeRequest
import com.zendeno.core.calltree.request.ProbeTreeRequest
import com.zendeno.core.calltree.request.TrackingRequest
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.snapshot.AllocationSetData
import com.zendeno.core.snapshot.ObjectSizeData
import com.zendeno.core.snapshot.PayloadTreeData
import com.zendeno.core.snapshot.SnapshotLookup
import com.zendeno.frontend.callgraph.build
import com.zendeno.frontend.noderemoval.RemovalPlan
import com.zendeno.integrations.commands.AllocSelection
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.ThreadStatus
import java.util.concurrent.ExecutorService

/**
 * Holds no state besides the connection and listener, so one handler can serve any number of
 * concurrent requests.
 */
class GraphRequestHandler(
    private val connection: AgentConnection,
    private val listener: GraphResultListener,
) {
    fun handle(
        command: DataRequestCommand,
        executor: ExecutorService,
        callback: (DataCommand<*>) -> Unit,
    ) {
        when (command) {
            is DataRequestCommand.CpuGraphRequestCommand -> {
                // The scope is converted once and used twice: it is sent in the CPU request, and
                // its thread restriction decides the union flag passed to `fetchGraph`.
                val scope = command.threadStatus.toCoreThreadStatus()
                requestCpuTree(scope) { root, tracking ->
                    executor.execute {
                        // For CPU graphs the union flag is true only when the scope is not
                        // thread-restricted; alloc and probe graphs always pass true.
                        fetchGraph(
                            command,
                            GraphConfiguration.CpuConfiguration(
                                isInstrumentation(),
                                command.threadStatus,
                                null,
                            ),
                            !scope.isThreadRestricted(),
                            root,
                            tracking,
                            callback,
                        )
                    }
                }
            }
            is DataRequestCommand.AllocGraphRequestCommand ->
                requestAllocGraph(command) { root, tracking ->
                    executor.execute {
                        // `nameSelection` goes into `AllocSelection` unchanged, even when null or
                        // empty, while the agent request maps both of those cases to
                        // `ClassFilter.ALL`.
                        fetchGraph(
                            command,
                            GraphConfiguration.AllocConfiguration(
                                command.liveness,
                                AllocSelection(command.nameSelection),
                            ),
                            true,
                            root,
                            tracking,
                            callback,
                        )
                    }
                }
            is DataRequestCommand.ProbeGraphRequestCommand ->
                requestProbeTree(command.probeName, command.threadStatus) { root, tracking ->
                    try {
                        // This runs on the connection's callback thread, before graph building is
                        // queued. A listener exception is printed and swallowed, so the graph is
                        // still built and returned.
                        listener.onProbeName(command.probeName)
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                    executor.execute {
                        fetchGraph(
                            command,
                            GraphConfiguration.ProbeConfiguration(
                                command.probeName,
                                command.threadStatus,
                            ),
                            true,
                            root,
                            tracking,
                            callback,
                        )
                    }
                }
        }
    }

    private fun fetchGraph(
        command: DataRequestCommand,
        configuration: GraphConfiguration,
        union: Boolean,
        root: CallTreeNode2,
        tracking: TrackingRequest<*>,
        callback: (DataCommand<*>) -> Unit,
    ) {
        // Only an `Exception` is caught here. The caller then gets an `ErrorDataCommand` carrying
        // the exception text, and the listener is never told of the failed build.
        val callGraph = try {
            build(
                union,
                false,
                connection.snapshotLookup as SnapshotLookup?,
                isInstrumentation(),
                null,
                RemovalPlan(),
                tracking,
                root,
            )
        } catch (exception: Exception) {
            val error = DataCommand.ErrorDataCommand(exception.toString())
            callback.invoke(error)
            exception.printStackTrace()
            return
        }
        try {
            // The request that served as tracking data is cast to `ObjectReadable` for the
            // listener. A listener failure is printed, and the graph still reaches the callback
            // below.
            listener.onGraphResult(command, callGraph, tracking as ObjectReadable, root)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        // The graph is converted with `toGraph` and paired with the configuration built in
        // `handle`, so the receiver knows which view produced it.
        callback.invoke(DataCommand.MethodGraphDataCommand(callGraph.toGraph(), configuration))
    }

    /**
     * Reads the connection's recording type on each call, so the value reflects the setting at the
     * moment the graph is built.
     */
    private fun isInstrumentation(): Boolean =
        connection.recordingType == MethodCallRecordingType.INSTRUMENTATION

    private fun requestCpuTree(
        scope: CallTreeScope,
        function: (CallTreeNode2, TrackingRequest<*>) -> Unit,
    ) {
        // The request is built with method-level aggregation for the given thread scope. This same
        // object is later passed on as the tracking request for the result.
        val request = ProbeRequest(null, AggregationLevel.METHOD, scope, null)
        // The CPU tree reply is read as `AllocationSetData`; `notifyCpuResult` takes its root.
        connection.execute(CommandType.INDEPENDENT_CPU_TREE, request, AllocationSetData::class.java) { result ->
            notifyCpuResult(function, request, result)
        }
    }

    private fun requestProbeTree(
        probeName: String,
        status: ThreadStatus,
        function: (CallTreeNode2, TrackingRequest<*>) -> Unit,
    ) {
        // Probe trees are requested at method level for one named probe, with the UI thread status
        // converted to the core form.
        val request = ProbeTreeRequest(
            AggregationLevel.METHOD,
            null,
            status.toCoreThreadStatus(),
            probeName,
            null,
            true,
        )
        connection.execute(CommandType.PAYLOAD_CALLTREE_UPDATE, request, PayloadTreeData::class.java) { result ->
            notifyProbeResult(function, request, result)
        }
    }

    private fun requestAllocGraph(
        command: DataRequestCommand.AllocGraphRequestCommand,
        function: (CallTreeNode2, TrackingRequest<*>) -> Unit,
    ) {
        val namePattern = command.nameSelection
        // `setSampled` and `setMode` return a value that is cast back to a nullable
        // `LimitedAllocTreeRequest`. `notifyAllocResult` later asserts it non-null.
        val request = LimitedAllocTreeRequest(
            true,
            AggregationLevel.METHOD,
            command.liveness.toCoreLiveness(),
            null,
            null,
            when (namePattern) {
                // Both a null and an empty pattern select all classes, so "" gives
                // `ClassFilter.ALL` and "Foo" gives `ClassFilter("Foo")`.
                null -> ClassFilter.ALL
                else -> when (namePattern.length) {
                    0 -> ClassFilter.ALL
                    else -> ClassFilter(namePattern)
                }
            },
            true,
            null,
        )
            .setSampled(true)
            .setMode(AllocTreeMode.GRAPH) as LimitedAllocTreeRequest?
        connection.execute(CommandType.ALLOCATION_UPDATE, request, ObjectSizeData::class.java) { result ->
            notifyAllocResult(function, request, result)
        }
    }

    /**
     * Each notify helper does the same thing: it forwards the reply's root together with the
     * original request as the tracking request.
     */
    private fun notifyCpuResult(
        function: (CallTreeNode2, TrackingRequest<*>) -> Unit,
        request: ProbeRequest,
        result: AllocationSetData,
    ) {
        val root = result.root
        function.invoke(root, request)
    }

    private fun notifyProbeResult(
        function: (CallTreeNode2, TrackingRequest<*>) -> Unit,
        request: ProbeTreeRequest,
        result: PayloadTreeData,
    ) {
        val root = result.root
        function.invoke(root, request)
    }

    private fun notifyAllocResult(
        function: (CallTreeNode2, TrackingRequest<*>) -> Unit,
        request: LimitedAllocTreeRequest?,
        result: ObjectSizeData,
    ) {
        val root = result.root
        // `!!` throws `NullPointerException` if the cast in `requestAllocGraph` yielded null.
        function.invoke(root, request!!)
    }
}
