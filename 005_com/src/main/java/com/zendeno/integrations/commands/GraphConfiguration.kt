/*
 * A sealed set of graph view settings with one subclass per DataType. Each subclass fixes dataType
 * with a getter and adds its own selectors. The root method path, the view filter text and the
 * removal entries are shared, and each defaults to empty.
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
     * Each subclass computes this in a getter with no backing field, so the value always matches
     * the concrete class; for example, CpuConfiguration gives CPU.
     */
    abstract val dataType: DataType

    @Serialize
    class CpuConfiguration(
        @Serialize val instrumentation: Boolean,
        @Serialize val threadStatus: ThreadStatus,
        @Serialize val threadDescription: String?,
        root: List<MethodDescriptor> = emptyList(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = emptyList()
    ) : GraphConfiguration(root, viewFilter, removalEntries)
    {
        override val dataType: DataType
            get() = DataType.CPU

        @Suppress("unused")
        private constructor(): this(true, ThreadStatus.ALL, null)
    }

    @Serialize
    class AllocConfiguration(
        @Serialize val liveness: Liveness,
        @Serialize val allocSelection: AllocSelection = noAllocSelection,
        root: List<MethodDescriptor> = emptyList(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = emptyList()
    ) : GraphConfiguration(root, viewFilter, removalEntries)
    {
        override val dataType: DataType
            get() = DataType.ALLOC

        @Suppress("unused")
        private constructor(): this(Liveness.LIVE)
    }

    @Serialize
    class ProbeConfiguration(
        @Serialize val probeName: String,
        @Serialize val threadStatus: ThreadStatus,
        @Serialize val threadDescription: String? = null,
        root: List<MethodDescriptor> = emptyList(),
        viewFilter: String = "",
        removalEntries: List<RemovalEntry> = emptyList()
    ) : GraphConfiguration(root, viewFilter, removalEntries)
    {
        override val dataType: DataType
            get() = DataType.PROBE

        @Suppress("unused")
        private constructor(): this("", ThreadStatus.ALL)
    }
}
