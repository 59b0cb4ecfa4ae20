/*
 * Handles graph requests by sending the matching call-tree command to the agent channel, then
 * building a call graph from the returned tree and passing it to a receiver. Each request kind
 * chooses its command type and parameter object. The agent callback hands the tree and those same
 * parameters to a lambda that queues buildGraph on the supplied executor. buildGraph either emits
 * an error command or notifies the frontend handler and then emits a method graph command.
 */
package com.zendeno.frontend.ide

import com.zendeno.agent.protocol.AgentMessage
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.jfr.AgentChannel
import com.zendeno.core.jfr.CommandType
import com.zendeno.core.jfr.result.AllocationResult
import com.zendeno.core.jfr.result.CpuTreeResult
import com.zendeno.core.jfr.result.ProbeTreeResult
import com.zendeno.core.jfr.params.AggregationLevel
import com.zendeno.core.jfr.params.CallTreeMode
import com.zendeno.core.jfr.params.CommandParameters
import com.zendeno.core.jfr.params.CpuTreeRequest
import com.zendeno.core.jfr.params.NameFilter
import com.zendeno.core.jfr.params.PayloadCallTreeParameters
import com.zendeno.core.jfr.params.ProfilingMode
import com.zendeno.core.jfr.params.allocation.AllocationRequest
import com.zendeno.core.jfr.params.allocation.AllocationViewMode
import com.zendeno.frontend.graph.CallGraphBuilder
import com.zendeno.frontend.views.shared.filter.config.FilterConfig
import com.zendeno.integrations.commands.AllocSelection
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.ThreadStatus
import java.util.concurrent.ExecutorService

/** Requests call trees from the agent and turns them into method graph data commands. */
internal class RequestDispatcher(
    private val agentCommunication: AgentChannel,
    private val frontendHandler: FrontendHandler,
) {

    /**
     * Requests of any other subtype are ignored, and the receiver gets nothing for them. The agent
     * call answers through a callback, and the graph build is then submitted to executorService,
     * so graph construction does not run on the callback thread.
     */
    fun dispatch(
        request: DataRequestCommand,
        executorService: ExecutorService,
        receiver: (DataCommand<*>) -> Unit,
    ) {
        when (request) {
            is DataRequestCommand.CpuGraphRequestCommand -> {
                // The same mode drives the agent request and, via isFiltered, the includeAll
                // argument: a filtered thread status builds with includeAll false.
                val threadStatus = request.threadStatus.toCallTreeMode()
                executeCpuTree(threadStatus) { callTree, parameters ->
                    executorService.execute {
                        buildGraph(
                            request,
                            GraphConfiguration.CpuConfiguration(
                                isInstrumentation(),
                                request.threadStatus,
                                null,
                            ),
                            !threadStatus.isFiltered(),
                            callTree,
                            parameters,
                            receiver,
                        )
                    }
                }
            }
            is DataRequestCommand.AllocGraphRequestCommand -> {
                // Allocation graphs always build with includeAll true.
                executeAllocTree(request) { callTree, parameters ->
                    executorService.execute {
                        buildGraph(
                            request,
                            GraphConfiguration.AllocConfiguration(
                                request.liveness,
                                AllocSelection(request.nameSelection),
                            ),
                            true,
                            callTree,
                            parameters,
                            receiver,
                        )
                    }
                }
            }
            is DataRequestCommand.ProbeGraphRequestCommand -> {
                executeProbeTree(
                    request.probeName,
                    request.threadStatus,
                ) { callTree, parameters ->
                    try {
                        frontendHandler.onProbeSelected(request.probeName)
                    } catch (error: Throwable) {
                        error.printStackTrace()
                    }
                    executorService.execute {
                        buildGraph(
                            request,
                            GraphConfiguration.ProbeConfiguration(
                                request.probeName,
                                request.threadStatus,
                            ),
                            true,
                            callTree,
                            parameters,
                            receiver,
                        )
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun buildGraph(
        dataRequestCommand: DataRequestCommand,
        graphConfig: GraphConfiguration,
        includeAll: Boolean,
        callTree: CallTree,
        commandParameters: CommandParameters<*>,
        consumer: (DataCommand<*>) -> Unit,
    ) {
        // Only Exception is caught, so an Error thrown by the builder propagates to the executor.
        // On failure the receiver gets one error command carrying the exception text, and no graph
        // command follows.
        val graphBuilder2 = try {
            val instrumentation = isInstrumentation()
            // The builder receives includeAll, a fixed false, the current session settings, the
            // instrumentation flag, a null, a fresh FilterConfig, then the request parameters and
            // the tree.
            CallGraphBuilder.build(
                includeAll,
                false,
                agentCommunication.session().settings(),
                instrumentation,
                null,
                FilterConfig(),
                commandParameters,
                callTree,
            )
        } catch (error: Exception) {
            consumer(DataCommand.ErrorDataCommand(error.toString()))
            error.printStackTrace()
            return
        }
        // If the parameters are not an AgentMessage, the cast throws inside this try; the failure
        // is printed and the handler is skipped. Handler failures are also swallowed, so the graph
        // command is still sent.
        try {
            frontendHandler.onGraphReady(
                dataRequestCommand,
                graphBuilder2,
                commandParameters as AgentMessage,
                callTree,
            )
        } catch (error: Throwable) {
            error.printStackTrace()
        }
        // The handler sees the graph before the receiver gets its plain-graph form.
        consumer(
            DataCommand.MethodGraphDataCommand(
                graphBuilder2.toPlainGraph(),
                graphConfig,
            ),
        )
    }

    /**
     * The mode is read on each call, so it reflects the channel's mode when the graph is built on
     * the executor, not when the request arrived.
     */
    private fun isInstrumentation(): Boolean =
        agentCommunication.profilingMode() === ProfilingMode.INSTRUMENTATION

    private fun executeCpuTree(
        callTreeMode: CallTreeMode,
        receiver: (CallTree, CommandParameters<*>) -> Unit,
    ) {
        val parameters = CpuTreeRequest(null, AggregationLevel.METHOD, callTreeMode, null)
        // The same parameters object is passed on with the tree, so the graph builder sees exactly
        // what was requested.
        agentCommunication.execute(CommandType.INDEPENDENT_CPU_TREE, parameters, CpuTreeResult::class.java) {
            deliverCpuTree(receiver, parameters, it)
        }
    }

    private fun executeProbeTree(
        probeName: String,
        threadStatus: ThreadStatus,
        receiver: (CallTree, CommandParameters<*>) -> Unit,
    ) {
        // Built like the CPU request with method aggregation, but it also carries the probe name;
        // the agent answers with a ProbeTreeResult.
        val parameters = PayloadCallTreeParameters(
            AggregationLevel.METHOD,
            null,
            threadStatus.toCallTreeMode(),
            probeName,
            null,
            true,
        )
        agentCommunication.execute(CommandType.PAYLOAD_CALLTREE_UPDATE, parameters, ProbeTreeResult::class.java) {
            deliverProbeTree(receiver, parameters, it)
        }
    }

    private fun executeAllocTree(
        request: DataRequestCommand.AllocGraphRequestCommand,
        receiver: (CallTree, CommandParameters<*>) -> Unit,
    ) {
        val nameSelection = request.nameSelection
        // A null selection and an empty selection both map to NameFilter.EMPTY; only a non-empty
        // selection builds its own filter.
        val nameFilter = if (nameSelection == null || nameSelection.isEmpty()) {
            NameFilter.EMPTY
        } else {
            NameFilter(nameSelection)
        }
        // The chain sets a flag and the graph view mode, and its result is cast back to
        // AllocationRequest because deliverAllocTree and the callback need that type.
        val parameters = AllocationRequest(
            true,
            AggregationLevel.METHOD,
            request.liveness.toCoreLiveness(),
            null,
            null,
            nameFilter,
            true,
            null,
        )
            .withFlag(true)
            .withViewMode(AllocationViewMode.GRAPH) as AllocationRequest
        agentCommunication.execute(CommandType.ALLOCATION_UPDATE, parameters, AllocationResult::class.java) {
            deliverAllocTree(receiver, parameters, it)
        }
    }

    /**
     * The three deliver methods differ only in which result field holds the tree: callStackTree
     * for CPU and probe results, allocationTree for allocations.
     */
    private fun deliverCpuTree(
        receiver: (CallTree, CommandParameters<*>) -> Unit,
        parameters: CpuTreeRequest,
        data: CpuTreeResult,
    ) {
        val callTree = data.callStackTree
        receiver(callTree, parameters)
    }

    private fun deliverProbeTree(
        receiver: (CallTree, CommandParameters<*>) -> Unit,
        parameters: PayloadCallTreeParameters,
        data: ProbeTreeResult,
    ) {
        val callTree = data.callStackTree
        receiver(callTree, parameters)
    }

    private fun deliverAllocTree(
        receiver: (CallTree, CommandParameters<*>) -> Unit,
        parameters: AllocationRequest,
        data: AllocationResult,
    ) {
        val callTree = data.allocationTree
        receiver(callTree, parameters)
    }
}
