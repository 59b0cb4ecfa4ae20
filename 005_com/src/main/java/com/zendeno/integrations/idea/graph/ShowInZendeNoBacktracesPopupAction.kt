package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.commands.AnalysisType

/**
 * Popup variant that opens the method's backtraces in ZendeNo.
 */
@Marker class ShowInZendeNoBacktracesPopupAction : ShowInZendeNoPopupAction(AnalysisType.BACKTRACES)
