package com.zendeno.integrations.commands

/**
 * Names a view in the frontend.
 */
enum class FrontendViewKey {
    /**
     * The method graph view in the frontend.
     */
    METHOD_GRAPH
}
