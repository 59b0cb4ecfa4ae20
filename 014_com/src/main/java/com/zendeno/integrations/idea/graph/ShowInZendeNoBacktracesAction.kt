/*
 * Binds the shared AnalysisAction behaviour to the BACKTRACES analysis type.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.commands.AnalysisType

@Instrumented
class ShowInZendeNoBacktracesAction : AnalysisAction(AnalysisType.BACKTRACES)
