/*
 * Describes the profiling session as the tools see it: recording and readiness flags, subsystem
 * activation and handles, stats per data type, a fetch-or-compute value per data type, and filter
 * and method-mapping providers.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.heap.ProbeMetaData
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.calltree.FilterProvider

interface ProfilerContext : ProfileDataSource {

	val isRecording: Boolean
	val isActive: Boolean
	val isReady: Boolean

	fun activate(subsystem: Subsystem)
	fun getHandle(subsystem: Subsystem): ProbeMetaData
	fun getStats(dataType: McpDataType): CallTreeNode2?
	fun <C : Any> fetchOrCompute(dataType: McpDataType, compute: () -> C): C

	val config: FilterProvider
	val data: MethodMappingProvider
}
