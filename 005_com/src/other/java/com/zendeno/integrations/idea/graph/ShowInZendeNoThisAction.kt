package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.commands.AnalysisType

/**
 * Opens the selected method itself in ZendeNo.
 */
@Marker class ShowInZendeNoThisAction : ShowInZendeNoAction(AnalysisType.METHOD)
