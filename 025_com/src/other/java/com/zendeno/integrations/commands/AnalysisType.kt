/*
 * Analysis kinds, each with a display label and an action key.
 */
package com.zendeno.integrations.commands

enum class AnalysisType(val verbose: String, val actionKey: String) {
    METHOD ("This Method", "ZendeNo.ShowInZendeNoThis.Popup"),
    BACKTRACES ("Backtraces", "ZendeNo.ShowInZendeNoBacktraces.Popup"),
    CUMULATED_OUTGOING ("Cumulated Outgoing Calls","ZendeNo.ShowInZendeNoOutgoing.Popup");

    /**
     * Returns the label, so the constant BACKTRACES prints as "Backtraces".
     */
    override fun toString() = verbose
}
