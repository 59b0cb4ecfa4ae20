package com.zendeno.frontend.mcp.heapdump

/**
 * The available views of a heap dump snapshot, addressed by the `view` argument of the
 * `get_heap_data` tool. [mcpName] is the value used over the MCP protocol.
 */
enum class HeapView(val mcpName: String) {
    /** The biggest objects of the heap dump. */
    BIGGEST_OBJECTS("biggest_objects"),

    /** The classes retained by one of the biggest objects. */
    RETAINED_CLASSES("retained_classes"),

    /** All heap classes. */
    CLASSES("classes");

    /**
     * Returns the protocol name, so interpolating a view into messages shows the value clients
     * send, such as 'retained_classes'.
     */
    override fun toString(): String = mcpName
}
