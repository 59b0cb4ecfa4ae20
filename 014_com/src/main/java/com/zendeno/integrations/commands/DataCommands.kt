/*
 * Shared defaults; emptyGraphConfiguration fills the placeholder constructor of
 * MethodGraphDataCommand.
 */
package com.zendeno.integrations.commands

val noAllocSelection = AllocSelection()

val emptyGraphConfiguration = GraphConfiguration.CpuConfiguration(true,
    ThreadStatus.ALL, null)
