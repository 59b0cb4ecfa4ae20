package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.commands.AnalysisType

/**
 * Opens the selected method's backtraces in ZendeNo.
 */
@Marker class ShowInZendeNoBacktracesAction : ShowInZendeNoAction(AnalysisType.BACKTRACES)
