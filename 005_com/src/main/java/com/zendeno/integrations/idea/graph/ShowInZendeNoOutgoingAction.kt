package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.commands.AnalysisType

/**
 * Opens the method's cumulated outgoing calls in ZendeNo.
 */
@Marker class ShowInZendeNoOutgoingAction : ShowInZendeNoAction(AnalysisType.CUMULATED_OUTGOING)
