/*
 * Turns a frontend DataRequestCommand into an agent request, then reports a method graph back once
 * the agent answers. dispatch chooses one of three request builders. Each builder sends its
 * request with a listener that wraps a callback, so the later work only happens when a matching
 * response event arrives. runGraphRequest is the shared tail: it fetches method descriptions,
 * builds the graph, notifies the FrontendHandler, and finally gives the receiver either a
 * MethodGraphDataCommand or an ErrorDataCommand.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.agent.protocol.AgentChannel
import com.zendeno.core.config.AgentCommunication
import com.zendeno.core.config.CommandType
import com.zendeno.core.config.request.AggregationLevel
import com.zendeno.core.config.request.CallTreeUpdateRequest
import com.zendeno.core.config.request.ContentElement
import com.zendeno.core.config.request.CpuTreeRequest
import com.zendeno.core.config.request.Icons
import com.zendeno.core.config.request.RequestParameters
import com.zendeno.core.config.request.ThreadStatusInfo
import com.zendeno.core.config.request.alloc.AllocationRequest
import com.zendeno.core.config.request.alloc.ResultKind
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.frontend.views.trees.calltree2.aggregation.ViewAggregationLevel
import com.zendeno.frontend.graph.MethodGraphBuilder
import com.zendeno.integrations.commands.AllocSelection
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.ThreadStatus
import java.util.concurrent.ExecutorService

/**
 * 数据请求处理器
 * 负责处理从前端发来的数据请求命令，并将它们转换为 DataCommand 响应。
 */
class DataRequestHandler(
    private val agentCommunication: AgentCommunication,
    private val frontendHandler: FrontendHandler
) {

    /**
     * 根据数据请求命令的类型，发起相应的代理请求，并用“响应监听器”处理回调，
     * 最后回调通知前端更新图表。
     *
     * @param request 数据请求命令
     * @param executorService 用于异步处理响应的线程池
     * @param receiver 回调函数，用于更新前端图表
     */
    fun dispatch(
        request: DataRequestCommand,
        executorService: ExecutorService,
        receiver: (DataCommand<*>) -> Unit
    ) {
        // Three subtypes are handled. A command matching none of these branches sends nothing and
        // never calls the receiver.
        when (request) {
            is DataRequestCommand.CpuGraphRequestCommand -> {
                // Computed once and used twice: for the request, and to choose includeSelf. An
                // idle status (isIdle true) gives includeSelf false; any other status gives true.
                val statusInfo = toThreadStatusInfo(request.threadStatus)

                // This lambda runs when the listener receives the response, on whichever thread
                // raises the event. Graph building is handed to executorService rather than run
                // inside the listener call.
                requestCpuGraph(statusInfo) { callTree, parameters ->
                    executorService.execute {
                        // checkInstrumentation is read again here, at response time. So if the
                        // profiling mode changes between request and response, the reported
                        // configuration reflects the new mode.
                        runGraphRequest(
                            request,
                            GraphConfiguration.CpuConfiguration(
                                checkInstrumentation(),
                                request.threadStatus,
                                null
                            ),
                            !statusInfo.isIdle,
                            callTree,
                            parameters,
                            receiver
                        )
                    }
                }
            }

            is DataRequestCommand.AllocGraphRequestCommand -> {
                // Allocation graphs always pass includeSelf true. nameSelection is used twice: as
                // the request's content filter, and wrapped in AllocSelection in the configuration
                // reported back.
                requestAllocGraph(request.liveness, request.nameSelection) { callTree, parameters ->
                    executorService.execute {
                        runGraphRequest(
                            request,
                            GraphConfiguration.AllocConfiguration(
                                request.liveness,
                                AllocSelection(request.nameSelection)
                            ),
                            true,
                            callTree,
                            parameters,
                            receiver
                        )
                    }
                }
            }

            is DataRequestCommand.ProbeGraphRequestCommand -> {
                // Probe graphs also always pass includeSelf true, and the probe name and thread
                // status are carried into the reported configuration.
                requestProbeGraph(request.probeName, request.threadStatus) { callTree, parameters ->

                    // 先把探针名称交给前端处理器，出错时只打印异常
                    try {
                        // handleProbe runs on the event thread before the graph task is queued. If
                        // it fails, the graph is still built afterwards.
                        frontendHandler.handleProbe(request.probeName)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }

                    executorService.execute {
                        runGraphRequest(
                            request,
                            GraphConfiguration.ProbeConfiguration(request.probeName, request.threadStatus),
                            true,
                            callTree,
                            parameters,
                            receiver
                        )
                    }
                }
            }
        }
    }

    /**
     * 当“调用树”响应回来后，生成方法图（FilteredMethodGraph），并回调给前端 UI。
     *
     * @param dataCommand 原始的 DataRequestCommand，转交给前端处理器
     * @param configuration 对应的图配置（CPU/分配/探针）
     * @param includeSelf 是否包含自调用
     * @param callTree 收到的调用树
     * @param parameters 请求时的额外参数
     * @param callback 用于回调前端更新图表的函数
     */
    private fun runGraphRequest(
        dataCommand: DataRequestCommand,
        configuration: GraphConfiguration,
        includeSelf: Boolean,
        callTree: CallTreeNode2,
        parameters: RequestParameters<*>,
        callback: (DataCommand<*>) -> Unit
    ) {
        // On failure the receiver gets one ErrorDataCommand holding the exception text, and no
        // graph command follows. Only Exception is caught, so an Error thrown while building
        // escapes the executor task and the receiver hears nothing.
        val graph = try {
            // 1) 先获取方法描述
            val descr = agentCommunication.methodDescriptions()

            // 2) 根据调用树、描述、配置等信息，生成过滤后的方法图
            MethodGraphBuilder.buildGraph(
                includeSelf,
                false,
                descr.methods(),
                checkInstrumentation(),
                null,
                ViewAggregationLevel(),
                parameters,
                callTree
            )
        } catch (e: Exception) {
            // 3) 如果构建过程中出错，直接回调一个错误命令，然后结束本次处理
            callback(DataCommand.ErrorDataCommand(e.toString()))
            e.printStackTrace()
            return
        }

        // Unlike the build step, any Throwable here (including a ClassCastException from the cast)
        // is only printed. The graph is still delivered below.
        try {
            // 4) 将方法图交给前端处理器
            frontendHandler.handleRequest(dataCommand, graph, parameters as AgentChannel, callTree)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // 5) 将方法图转换为 MethodGraph 并回调给前端
        val methodGraph = graph.toMethodGraph()
        // This is the only success path. Each response event handled by dispatch ends in exactly
        // one callback, unless an Error escapes the build.
        callback(DataCommand.MethodGraphDataCommand(methodGraph, configuration))
    }

    /**
     * 判断当前是否为 Instrumentation 模式
     */
    private fun checkInstrumentation(): Boolean {
        // True only when the agent's profiling mode equals INSTRUMENTATION; every other value
        // gives false.
        return agentCommunication.profilingMode() == Icons.INSTRUMENTATION
    }

    /**
     * 构造 Agent CallTreeNode2 请求并发送给 Agent 端
     * @param threadStatus  线程状态信息
     *
     * @param callback      Agent 返回 CPU 调用树的回调函数 (响应监听器: CallStackEventListener)
     */
    private fun requestCpuGraph(
        threadStatus: ThreadStatusInfo,
        callback: (CallTreeNode2, RequestParameters<*>) -> Unit
    ) { //根据线程状态信息和回调创建一个 CPU 调用树的请求，并将其发送到代理，同时注册一个监听器来处理响应。
        // 1) 创建一个 CpuTreeRequest, 它携带线程状态、聚合级别( 只请求方法级别的数据)等参数。
        val request = CpuTreeRequest(
            null,
            AggregationLevel.METHOD,
            threadStatus,
            null
        )

        // 2) 通过 AgentCommunication 将请求发送给 Agent（代理）
        agentCommunication.send(
            // 指定命令类型（获取独立 CPU 调用树）
            CommandType.INDEPENDENT_CPU_TREE,
            // 实际的请求对象作为参数发送
            request as AgentChannel,
            // 3) 注册监听器（将 callback 包装成 CallStackEventListener）
            CallStackEventListener(callback,request )
        )
    }

    /**
     * 构造 Agent 端 内存分配树 请求并发送给 Agent
     *
     * @param liveness      Liveness ( 内存分配请求的活跃度 )
     *
     * @param nameSelection 名称过滤条件，为空时不过滤
     * @param callback      接收 Agent 返回的分配树的回调函数
     */
    private fun requestAllocGraph(
        liveness: Liveness,
        nameSelection: String?,
        callback: (CallTreeNode2, RequestParameters<*>) -> Unit
    ) {
        // Null and "" both map to ContentElement.EMPTY. Any other string becomes a filter, even
        // one made only of spaces, since isEmpty is false for it.
        val contentElement = if (nameSelection == null || nameSelection.isEmpty()) {
            // 使用空内容元素
            ContentElement.EMPTY
        } else {
            ContentElement(nameSelection)
        }

        // The builder calls withFlag and withResultKind after construction, and the result is cast
        // back to AllocationRequest. This same object is sent and stored in the listener, so the
        // callback later receives it as its parameters.
        val allocationRequest = AllocationRequest(
            true,
            AggregationLevel.METHOD,
            toLivenessValue(liveness),
            null,
            null,
            contentElement,
            true,
            null
        ).withFlag(true)
            .withResultKind(ResultKind.GRAPH) as AllocationRequest

        // 通过 agentCommunication.send 将请求发送给 Agent
        agentCommunication.send(
            CommandType.ALLOCATION_UPDATE,
            allocationRequest as AgentChannel,
            // 注册监听器（将 callback 包装成 AllocationEventListener）
            AllocationEventListener(callback,allocationRequest)
        )
    }

    /**
     * 构造 Probe 请求（调用树更新）并发送给 Agent
     *
     * @param probeName     探针名称
     * @param threadStatus  线程状态，用于过滤特定状态线程
     * @param callback      Agent 返回更新后的调用树
     */
    private fun requestProbeGraph(
        probeName: String,
        threadStatus: ThreadStatus,
        callback: (CallTreeNode2, RequestParameters<*>) -> Unit
    ) {

        // The thread status goes through the same toThreadStatusInfo conversion used for CPU
        // graphs. The probe name travels inside the request, and the request object doubles as the
        // callback's parameters.
        val updateRequest = CallTreeUpdateRequest(
            AggregationLevel.METHOD,
            null,
            toThreadStatusInfo(threadStatus),
            probeName,
            null,
            true
            )

        // 2) 发送到 Agent，指定命令类型为 PAYLOAD_CALLTREE_UPDATE
        agentCommunication.send(
            CommandType.PAYLOAD_CALLTREE_UPDATE,
            updateRequest as AgentChannel,
            // 3) 注册监听器, 将 callback 封装进 CallStackUpdateListener
            CallStackUpdateListener( callback ,updateRequest)
        )
    }
}
