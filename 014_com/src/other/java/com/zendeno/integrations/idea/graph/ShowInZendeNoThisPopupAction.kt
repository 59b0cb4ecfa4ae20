/*
 * Popup variant binding AnalysisPopupAction to the METHOD analysis type.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.commands.AnalysisType

@Instrumented
class ShowInZendeNoThisPopupAction : AnalysisPopupAction(AnalysisType.METHOD)
