/*
 * Binds the shared AnalysisAction behaviour to the CUMULATED_OUTGOING analysis type.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.commands.AnalysisType

@Instrumented
class ShowInZendeNoOutgoingAction : AnalysisAction(AnalysisType.CUMULATED_OUTGOING)
