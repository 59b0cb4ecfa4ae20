/*
 * An enum of frontend view keys, holding the single constant METHOD_GRAPH.
 */
package com.zendeno.integrations.commands

enum class FrontendViewKey {
    METHOD_GRAPH
}
