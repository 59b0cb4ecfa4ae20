/*
 * Analysis kinds, each pairing display text, which toString returns, with an action key.
 */
package com.zendeno.integrations.commands

enum class AnalysisType(val verbose: String, val actionKey: String) {
    METHOD("This Method", "ZendeNo.ShowInZendeNoThis.Popup"),
    BACKTRACES("Backtraces", "ZendeNo.ShowInZendeNoBacktraces.Popup"),
    CUMULATED_OUTGOING("Cumulated Outgoing Calls", "ZendeNo.ShowInZendeNoOutgoing.Popup");

    override fun toString(): String {
        return verbose
    }
}
