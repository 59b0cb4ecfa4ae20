/*
 * Describes how to build a call graph view. All variants share a list of root methods, a view
 * filter text and removal entries. Each variant adds its own fields for CPU, allocation or probe
 * data.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

@Serialize
sealed class GraphConfiguration(
        @Serialize val root: List<MethodDescriptor>,
        @Serialize val viewFilter: String,
        @Serialize val removalEntries: List<RemovalEntry>
) {

    /**
     * Each subclass sets this to a fixed value: CPU, ALLOC or PROBE.
     */
    abstract val dataType: DataType

    @Serialize
    class CpuConfiguration(
        @Serialize val instrumentation: Boolean,
        @Serialize val threadStatus: ThreadStatus,
        @Serialize val threadDescription: String?,
        root: List<MethodDescriptor> = listOf(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = listOf()
    ) : GraphConfiguration(root, viewFilter, removalEntries) {

        /**
         * The no-argument form turns instrumentation on, selects all threads, and gives no thread
         * description, with an empty root list, filter and removal list.
         */
        private constructor() : this(true, ThreadStatus.ALL, null)

        override val dataType: DataType
            get() = DataType.CPU
    }

    @Serialize
    class AllocConfiguration(
        @Serialize val liveness: Liveness,
        @Serialize val allocSelection: AllocSelection = noAllocSelection,
        root: List<MethodDescriptor> = listOf(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = listOf()
    ) : GraphConfiguration(root, viewFilter, removalEntries) {

        /**
         * The no-argument form selects live objects, and allocSelection falls back to
         * noAllocSelection.
         */
        private constructor() : this(Liveness.LIVE)

        override val dataType: DataType
            get() = DataType.ALLOC
    }

    @Serialize
    class ProbeConfiguration(
        @Serialize val probeName: String,
        @Serialize val threadStatus: ThreadStatus,
        @Serialize val threadDescription: String? = null,
        root: List<MethodDescriptor> = listOf(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = listOf()
    ) : GraphConfiguration(root, viewFilter, removalEntries) {

        /**
         * The no-argument form has an empty probe name and selects all threads.
         */
        private constructor() : this("", ThreadStatus.ALL)

        override val dataType: DataType
            get() = DataType.PROBE
    }
}
