package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.commands.AnalysisType

/**
 * Popup variant that opens cumulated outgoing calls in ZendeNo.
 */
@Marker class ShowInZendeNoOutgoingPopupAction : ShowInZendeNoPopupAction(AnalysisType.CUMULATED_OUTGOING)
