/*
 * Enum of frontend view keys; METHOD_GRAPH is its only constant.
 */
package com.zendeno.integrations.commands

enum class FrontendViewKey {
    METHOD_GRAPH
}
