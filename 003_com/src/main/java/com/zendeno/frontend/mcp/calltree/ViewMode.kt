/*
 * Lists the two view modes, whose string form is their output name.
 */
package com.zendeno.frontend.mcp.calltree

enum class ViewMode(val mcpName: String) {
    HOTSPOTS("hotspots"),
    CALL_TREE("call_tree"),
    ;

    override fun toString(): String = mcpName

}
