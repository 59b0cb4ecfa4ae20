/*
 * Turns graph data requests into agent tree requests and returns built call graphs to a receiver
 * callback. dispatch picks one of three request kinds, and each kind sends a request spec through
 * agentCommunication.send. When a response of the expected type arrives, the callback hands the
 * tree and the same spec to executorService, where requestGraph builds a MergedCallGraph, passes
 * it to frontendHandler.handleGraph, and emits a MethodGraphDataCommand. A response of any other
 * type is dropped, so the receiver hears nothing for that request.
 */
package com.zendeno.frontend.graph.request

import com.zendeno.core.agent.AgentCommunication
import com.zendeno.core.agent.CommandType
import com.zendeno.core.request.CallTreeRequest
import com.zendeno.core.agent.request.CpuTreeRequest
import com.zendeno.core.agent.request.NameSelection
import com.zendeno.core.request.ProbeMode
import com.zendeno.core.request.ProfileScope
import com.zendeno.core.request.RequestSpec
import com.zendeno.core.request.ThreadStateFilter
import com.zendeno.core.agent.request.calltree.CallTreeParameter
import com.zendeno.core.agent.request.calltree.ViewMode
import com.zendeno.core.agent.response.AllocationTreeResponse
import com.zendeno.core.agent.response.CallStackTreeResponse
import com.zendeno.core.agent.response.CallStackTreeUpdateResponse
import com.zendeno.core.tree.CallTree
import com.zendeno.frontend.removal.RemovalSelection
import com.zendeno.frontend.callgraph.CallTreeBuilder
import com.zendeno.frontend.callgraph.MergedCallGraph
import com.zendeno.integrations.commands.AllocSelection
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.ThreadStatus
import java.util.concurrent.ExecutorService

/**
 * Holds no mutable state of its own; each request carries its own executor and receiver, so
 * concurrent requests do not share results.
 */
internal class GraphRequestHandler(
    private val agentCommunication: AgentCommunication,
    private val frontendHandler: FrontendHandler
) {

    /**
     * Returns as soon as the agent request is sent; the result reaches receiver later, from a task
     * on executorService.
     */
    fun dispatch(
        request: DataRequestCommand,
        executorService: ExecutorService,
        receiver: (DataCommand<*>) -> Unit
    ) {
        when (request) {
            is DataRequestCommand.CpuGraphRequestCommand ->
                requestCpuGraph(request, executorService, receiver)
            is DataRequestCommand.AllocGraphRequestCommand ->
                requestAllocGraph(request, executorService, receiver)
            is DataRequestCommand.ProbeGraphRequestCommand ->
                requestProbeGraph(request, executorService, receiver)
        }
    }

    private fun requestCpuGraph(
        request: DataRequestCommand.CpuGraphRequestCommand,
        executorService: ExecutorService,
        receiver: (DataCommand<*>) -> Unit
    ) {
        // Computed once so the agent request and the showMethods flag below both come from the
        // same filter.
        val threadFilter = request.threadStatus.toThreadStateFilter()
        // The agent callback only queues work on executorService, so graph building does not run
        // on the callback's thread.
        requestCpuTree(threadFilter) { callTree, parameters ->
            executorService.execute {
                // Method nodes are shown only when the filter is not runnable; the CPU
                // configuration passes null as its third argument.
                requestGraph(
                    command = request,
                    configuration = GraphConfiguration.CpuConfiguration(
                        isInstrumentationMode(),
                        request.threadStatus,
                        null
                    ),
                    showMethods = !threadFilter.isRunnable,
                    cpuTree = callTree,
                    requestSpec = parameters,
                    receiver = receiver
                )
            }
        }
    }

    private fun requestAllocGraph(
        request: DataRequestCommand.AllocGraphRequestCommand,
        executorService: ExecutorService,
        receiver: (DataCommand<*>) -> Unit
    ) {
        // A null or empty nameSelection becomes an empty name filter in requestAllocationTree, but
        // AllocSelection still receives the raw value.
        requestAllocationTree(request.liveness, request.nameSelection) { callTree, parameters ->
            executorService.execute {
                requestGraph(
                    command = request,
                    configuration = GraphConfiguration.AllocConfiguration(
                        request.liveness,
                        AllocSelection(request.nameSelection)
                    ),
                    showMethods = true,
                    cpuTree = callTree,
                    requestSpec = parameters,
                    receiver = receiver
                )
            }
        }
    }

    private fun requestProbeGraph(
        request: DataRequestCommand.ProbeGraphRequestCommand,
        executorService: ExecutorService,
        receiver: (DataCommand<*>) -> Unit
    ) {
        requestProbeTree(request.probeName, request.threadStatus) { callTree, parameters ->
            try {
                // Runs on the agent callback thread before the graph task is queued; a failure is
                // only printed and does not stop the graph from being built and delivered.
                frontendHandler.startProbe(request.probeName)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            executorService.execute {
                requestGraph(
                    command = request,
                    configuration = GraphConfiguration.ProbeConfiguration(
                        request.probeName,
                        request.threadStatus
                    ),
                    showMethods = true,
                    cpuTree = callTree,
                    requestSpec = parameters,
                    receiver = receiver
                )
            }
        }
    }

    private fun requestGraph(
        command: DataRequestCommand,
        configuration: GraphConfiguration,
        showMethods: Boolean,
        cpuTree: CallTree,
        requestSpec: RequestSpec<*>,
        receiver: (DataCommand<*>) -> Unit
    ) {
        // Only this build step can produce an ErrorDataCommand; the Exception catch returns early,
        // so handleGraph is skipped and no graph command is sent.
        val mergedCallGraph: MergedCallGraph = try {
            val methodDescriptions = agentCommunication.methodDescriptions
            val calledMethods = CallTreeBuilder.buildGraph(
                showMethods,
                false,
                methodDescriptions.defaultSettings,
                isInstrumentationMode(),
                null,
                RemovalSelection(),
                requestSpec,
                cpuTree
            )

            calledMethods

        } catch (e: Exception) {
            // The receiver gets only e.toString(), such as the exception class plus its message,
            // and not the stack trace.
            receiver(DataCommand.ErrorDataCommand(e.toString()))
            e.printStackTrace()
            return
        }

        // Throwable is caught here, so a failing frontend handler never keeps the receiver from
        // getting the graph.
        try {
            frontendHandler.handleGraph(
                command,
                mergedCallGraph,
                requestSpec,
                cpuTree
            )
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // The configuration built by the caller travels with the merged tree, so the receiver
        // knows which kind of graph it holds.
        receiver(DataCommand.MethodGraphDataCommand(mergedCallGraph.callTree, configuration))
    }

    /**
     * Re-reads probeMode on every call, so a mode change between the request and the graph build
     * is seen by the build.
     */
    private fun isInstrumentationMode() =
        agentCommunication.probeMode == ProbeMode.INSTRUMENTATION

    private fun requestCpuTree(
        filter: ThreadStateFilter,
        action: (CallTree, RequestSpec<*>) -> Unit
    ) {
        // The same spec object is passed to action, so the graph is built against exactly the
        // parameters sent to the agent.
        val requestSpec = CpuTreeRequest(
            null,
            ProfileScope.METHOD,
            filter,
            null
        )
        // Only a CallStackTreeResponse triggers action; if several such responses arrive, action
        // runs once for each.
        agentCommunication.send(CommandType.INDEPENDENT_CPU_TREE, requestSpec) { event ->
            val data = event.response
            if (data is CallStackTreeResponse) {
                val callStackTree = data.callStackTree
                action(callStackTree, requestSpec)
            }
        }
    }

    private fun requestProbeTree(
        probeName: String,
        status: ThreadStatus,
        action: (CallTree, RequestSpec<*>) -> Unit
    ) {
        // The probe name goes into the spec, so the returned tree covers only that probe's call
        // tree.
        val requestSpec = CallTreeRequest(
            ProfileScope.METHOD,
            null,
            status.toThreadStateFilter(),
            probeName,
            null,
            true
        )
        // Only a CallStackTreeUpdateResponse is accepted here, unlike the CPU path, which expects
        // CallStackTreeResponse.
        agentCommunication.send(CommandType.PAYLOAD_CALLTREE_UPDATE, requestSpec) { event ->
            val data = event.response
            if (data is CallStackTreeUpdateResponse) {
                val callStackTree = data.callStackTree
                action(callStackTree, requestSpec)
            }
        }
    }

    private fun requestAllocationTree(
        liveness: Liveness,
        nameSelection: String?,
        action: (CallTree, RequestSpec<*>) -> Unit
    ) {
        // Both null and "" map to NameSelection.EMPTY; for example, "Foo" becomes
        // NameSelection("Foo").
        val nameFilter =
            if (nameSelection == null || nameSelection.isEmpty()) NameSelection.EMPTY else NameSelection(nameSelection)
        // The withShowAll and withViewMode calls return the parameters that are sent, and those
        // same parameters are handed to action.
        val parameters = CallTreeParameter(
            true,
            ProfileScope.METHOD,
            liveness.toLivenessFilter(),
            null,
            null,
            nameFilter,
            true,
            null
        )
            .withShowAll(true)
            .withViewMode(ViewMode.GRAPH)

        agentCommunication.send(CommandType.ALLOCATION_UPDATE, parameters) { event ->
            val data = event.response
            if (data is AllocationTreeResponse) {
                val allocationTree = data.allocationTree
                action(allocationTree, parameters)
            }
        }
    }
}
