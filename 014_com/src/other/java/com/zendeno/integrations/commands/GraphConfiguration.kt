/*
 * Describes how a graph view is configured for one of three data kinds: CPU, allocation or probe
 * data. The sealed base holds the parts every kind shares: the root method list, the view filter
 * text and the removal entries. Each subclass adds its own fields and reports its kind through
 * dataType. Fields carry @Serialize, and each subclass has a private no-argument constructor that
 * fills the required fields with fixed defaults.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

@Serialize
sealed class GraphConfiguration(
    @Serialize val root: List<MethodDescriptor>,
    @Serialize val viewFilter: String,
    @Serialize val removalEntries: List<RemovalEntry>,
) {
    @Serialize
    class CpuConfiguration(
        @Serialize val instrumentation: Boolean,
        @Serialize val threadStatus: ThreadStatus,
        @Serialize val threadDescription: String?,
        root: List<MethodDescriptor> = emptyList(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = emptyList(),
    ) : GraphConfiguration(root, viewFilter, removalEntries) {
        override val dataType: DataType get() = DataType.CPU

        private constructor() : this(true, ThreadStatus.ALL, null)
    }

    @Serialize
    class AllocConfiguration(
        @Serialize val liveness: Liveness,
        @Serialize val allocSelection: AllocSelection = noAllocSelection,
        root: List<MethodDescriptor> = emptyList(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = emptyList(),
    ) : GraphConfiguration(root, viewFilter, removalEntries) {
        override val dataType: DataType get() = DataType.ALLOC

        /**
         * With no arguments, liveness is LIVE, allocSelection is noAllocSelection, and root,
         * filter and removals are empty.
         */
        private constructor() : this(Liveness.LIVE)
    }

    @Serialize
    class ProbeConfiguration(
        @Serialize val probeName: String,
        @Serialize val threadStatus: ThreadStatus,
        @Serialize val threadDescription: String? = null,
        root: List<MethodDescriptor> = emptyList(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = emptyList(),
    ) : GraphConfiguration(root, viewFilter, removalEntries) {
        override val dataType: DataType get() = DataType.PROBE

        private constructor() : this("", ThreadStatus.ALL)
    }

    /**
     * Each subclass returns a constant here, so the kind follows from the concrete class alone.
     */
    abstract val dataType: DataType
}
