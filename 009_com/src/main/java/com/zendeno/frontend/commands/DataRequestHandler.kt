/*
 * Serves graph requests by running a profiler query and turning the returned call tree into a
 * method graph for the caller. handle picks the CPU, allocation or probe branch, and an execute
 * method builds a core request and passes it to the ProfileSource with a callback. The companion
 * on callbacks pull the tree out of the result and hand it on, together with the request object as
 * its ResultHandle. The submit methods move the work onto the ExecutorService, where a run method
 * builds the GraphConfiguration and calls fetchGraph. fetchGraph creates the graph, records it in
 * the ResultStore and then delivers it through the caller's function.
 */
package com.zendeno.frontend.commands

import com.zendeno.agent.request.AgentRequest
import com.zendeno.core.source.data.AllocResult
import com.zendeno.core.source.data.CpuTreeResult
import com.zendeno.core.source.data.MethodTable
import com.zendeno.core.source.data.PayloadResult
import com.zendeno.core.source.request.allocation.AllocOutput
import com.zendeno.core.allocation.AllocSampledRequest
import com.zendeno.core.source.request.CpuTreeRequest
import com.zendeno.core.source.request.NameFilter
import com.zendeno.core.source.request.NameFormat
import com.zendeno.core.source.request.PayloadRequest
import com.zendeno.core.source.request.RecordingMode
import com.zendeno.core.source.request.ResultHandle
import com.zendeno.core.source.request.ThreadStateKind
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.source.CommandType
import com.zendeno.core.source.ProfileSource
import com.zendeno.frontend.calltree.table.node.column.ColumnSet
import com.zendeno.frontend.calltree.view.graph.GraphFactory
import com.zendeno.frontend.calltree.view.graph.GraphResult
import com.zendeno.integrations.commands.AllocSelection
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.ThreadStatus

import java.util.concurrent.ExecutorService

/**
 * session answers the queries and supplies method metadata and recording mode; store keeps
 * produced graphs and is cleared per probe name.
 */
class DataRequestHandler(
    private val session: ProfileSource,
    private val store: ResultStore
) {
    /**
     * Returns before any result exists; the outcome reaches function later, from the executor
     * thread. Command types other than the three graph requests throw
     * NoWhenBranchMatchedException.
     */
    fun handle(command: DataRequestCommand, service: ExecutorService, function: (DataCommand) -> Unit) {
        when (command) {
            is DataRequestCommand.CpuGraphRequestCommand -> {
                // Converted once because the same state is used for the query and later for the
                // unrestricted flag in runCpuGraph.
                val threadState = toInternalStatus(command.threadStatus)
                executeCpuTree(threadState) { graph, resultHandle -> submitCpuGraph(service, this, command, threadState, function, graph, resultHandle) }
            }
            is DataRequestCommand.AllocGraphRequestCommand -> executeAllocTree(command) { graph, resultHandle -> submitAllocGraph(service, this, command, function, graph, resultHandle) }
            is DataRequestCommand.ProbeGraphRequestCommand -> executeProbeTree(command.probeName, command.threadStatus) { graph, resultHandle -> submitProbeGraph(this, command, service, function, graph, resultHandle) }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * The caller always receives exactly one DataCommand: an ErrorDataCommand if graph creation
     * throws, otherwise a MethodGraphDataCommand.
     */
    private fun fetchGraph(
        command: DataRequestCommand,
        configuration: GraphConfiguration,
        unrestricted: Boolean,
        graph: CallTreeNode,
        resultHandle: ResultHandle<*>,
        function: (DataCommand) -> Unit
    ) {
        val result: GraphResult
        try {
            // Needs the session metadata to be a MethodTable; any other type makes the cast throw,
            // which the catch below turns into an error command.
            result = GraphFactory.create(
                unrestricted,
                false,
                session.metadata() as MethodTable,
                isInstrumentation(),
                null,
                ColumnSet(),
                resultHandle,
                graph
            )
        } catch (e: Exception) {
            // Reports the error and returns early, so nothing is recorded in the store for a
            // failed graph.
            function(DataCommand.ErrorDataCommand(e.toString()))
            e.printStackTrace()
            return
        }
        // A failure while storing the result is only logged, the graph is still delivered
        try {
            // The cast holds for the handles this class produces, since the on callbacks pass the
            // request objects themselves as the ResultHandle.
            store.record(command, result, resultHandle as AgentRequest, graph)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        function(DataCommand.MethodGraphDataCommand(result.graph(), configuration))
    }

    /**
     * True only when the session's recording mode is INSTRUMENTATION; it shapes both graph
     * creation and the CPU configuration.
     */
    private fun isInstrumentation(): Boolean {
        return session.filter() == RecordingMode.INSTRUMENTATION
    }

    private fun executeCpuTree(threadState: ThreadStateKind, function: (CallTreeNode, ResultHandle<*>) -> Unit) {
        // Only the name format and thread state are set; the other request fields are left null.
        val request = CpuTreeRequest(null, NameFormat.METHOD, threadState, null)
        session.execute(
            CommandType.INDEPENDENT_CPU_TREE,
            request as AgentRequest,
            CpuTreeResult::class.java
        ) { result -> onCpuTreeResult(function, request, result) }
    }

    private fun executeProbeTree(name: String, status: ThreadStatus, function: (CallTreeNode, ResultHandle<*>) -> Unit) {
        // The probe name selects whose payload call tree is fetched, and the thread state is
        // converted from the command's status.
        val request = PayloadRequest(
            NameFormat.METHOD, null, toInternalStatus(status), name, null, true
        )
        session.execute(
            CommandType.PAYLOAD_CALLTREE_UPDATE,
            request as AgentRequest,
            PayloadResult::class.java
        ) { result -> onPayloadResult(function, request, result) }
    }

    private fun executeAllocTree(
        command: DataRequestCommand.AllocGraphRequestCommand,
        function: (CallTreeNode, ResultHandle<*>) -> Unit
    ) {
        val nameSelection = command.nameSelection
        // A null or empty selection means no name filtering; otherwise the selection is matched,
        // recursively into packages when packageRecursive is set.
        val nameFilter = if (nameSelection.isNullOrEmpty()) NameFilter.EMPTY else NameFilter(
            nameSelection,
            command.packageRecursive
        )
        // The request is marked as limited and asks for graph output, the form this handler feeds
        // to GraphFactory.
        val request = AllocSampledRequest(
            true, NameFormat.METHOD, toInternalLiveness(command.liveness),
            null, null, nameFilter, true, null
        ).setLimited(true).setFilter(
            AllocOutput.GRAPH
        )
        session.execute(
            CommandType.ALLOCATION_UPDATE,
            request as AgentRequest,
            AllocResult::class.java
        ) { result: AllocResult -> onAllocResult(function, request, result) }
    }

    companion object {

        private fun runCpuGraph(
            handler: DataRequestHandler,
            command: DataRequestCommand,
            threadState: ThreadStateKind,
            graph: CallTreeNode,
            resultHandle: ResultHandle<*>,
            function: (DataCommand) -> Unit
        ) {
            // The CPU graph is unrestricted only when the chosen thread state is not restricted,
            // whereas allocation and probe graphs pass true.
            handler.fetchGraph(
                command,
                GraphConfiguration.CpuConfiguration(
                    handler.isInstrumentation(),
                    (command as DataRequestCommand.CpuGraphRequestCommand).threadStatus,
                    null
                ),
                !threadState.isRestricted(),
                graph,
                resultHandle,
                function
            )
        }

        private fun submitCpuGraph(
            service: ExecutorService,
            handler: DataRequestHandler,
            command: DataRequestCommand,
            threadState: ThreadStateKind,
            function: (DataCommand) -> Unit,
            graph: CallTreeNode,
            resultHandle: ResultHandle<*>
        ) {
            // Graph building runs on the executor rather than on the thread that delivered the
            // profiler result.
            service.execute { runCpuGraph(handler, command, threadState, graph, resultHandle, function) }
        }

        private fun runAllocGraph(
            handler: DataRequestHandler,
            command: DataRequestCommand,
            graph: CallTreeNode,
            resultHandle: ResultHandle<*>,
            function: (DataCommand) -> Unit
        ) {
            val alloc = command as DataRequestCommand.AllocGraphRequestCommand
            // The configuration echoes the command's liveness and name selection back to the
            // caller alongside the graph.
            handler.fetchGraph(
                command,
                GraphConfiguration.AllocConfiguration(
                    alloc.liveness, AllocSelection(
                        alloc.nameSelection
                    )
                ),
                true,
                graph,
                resultHandle,
                function
            )
        }

        private fun submitAllocGraph(
            service: ExecutorService,
            handler: DataRequestHandler,
            command: DataRequestCommand,
            function: (DataCommand) -> Unit,
            graph: CallTreeNode,
            resultHandle: ResultHandle<*>
        ) {
            service.execute { runAllocGraph(handler, command, graph, resultHandle, function) }
        }

        private fun runProbeGraph(
            handler: DataRequestHandler,
            command: DataRequestCommand,
            graph: CallTreeNode,
            resultHandle: ResultHandle<*>,
            function: (DataCommand) -> Unit
        ) {
            val probe = command as DataRequestCommand.ProbeGraphRequestCommand
            handler.fetchGraph(
                command,
                GraphConfiguration.ProbeConfiguration(
                    probe.probeName, probe.threadStatus
                ),
                true,
                graph,
                resultHandle,
                function
            )
        }

        private fun submitProbeGraph(
            handler: DataRequestHandler,
            command: DataRequestCommand,
            service: ExecutorService, function: (DataCommand) -> Unit,
            graph: CallTreeNode,
            resultHandle: ResultHandle<*>
        ) {
            // The stored result for this probe name is evicted before the new graph is built. An
            // eviction failure is only logged, so the new graph is still produced.
            try {
                handler.store.evict((command as DataRequestCommand.ProbeGraphRequestCommand).probeName)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            service.execute { runProbeGraph(handler, command, graph, resultHandle, function) }
        }

        /**
         * The on callbacks differ only in their result type; each passes the tree together with
         * its own request as the ResultHandle.
         */
        private fun onCpuTreeResult(
            function: (CallTreeNode, ResultHandle<*>) -> Unit,
            request: CpuTreeRequest,
            result: CpuTreeResult
        ) {
            val graph = result.tree()
            function(graph, request)
        }

        private fun onPayloadResult(
            function: (CallTreeNode, ResultHandle<*>) -> Unit,
            request: PayloadRequest,
            result: PayloadResult
        ) {
            val graph = result.tree()
            function(graph, request)
        }

        private fun onAllocResult(
            function: (CallTreeNode, ResultHandle<*>) -> Unit,
            request: AllocSampledRequest,
            result: AllocResult
        ) {
            val graph = result.tree()
            function(graph, request)
        }
    }
}
