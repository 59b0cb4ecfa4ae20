package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.commands.AnalysisType

/**
 * Popup variant that opens the method itself in ZendeNo.
 */
@Marker class ShowInZendeNoThisPopupAction : ShowInZendeNoPopupAction(AnalysisType.METHOD)
