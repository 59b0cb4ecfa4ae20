/*
 * Popup variant binding AnalysisPopupAction to the CUMULATED_OUTGOING analysis type.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.commands.AnalysisType

@Instrumented
class ShowInZendeNoOutgoingPopupAction : AnalysisPopupAction(AnalysisType.CUMULATED_OUTGOING)
