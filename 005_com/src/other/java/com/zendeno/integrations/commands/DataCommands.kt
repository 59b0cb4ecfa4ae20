/*
 * Holds shared defaults: an allocation selection built with no arguments, and a CPU graph
 * configuration.
 */
package com.zendeno.integrations.commands

//
// Commands
//

internal val NO_ALLOC_SELECTION: AllocSelection =
        AllocSelection()

/**
 * Counts wait time across all thread statuses, with no filter applied.
 */
private val EMPTY_GRAPH_CONFIGURATION: GraphConfiguration.CpuConfiguration =
        GraphConfiguration.CpuConfiguration(
                includeWaitTime = true,
                threadStatus = ThreadStatus.ALL,
                filter = null
        )
