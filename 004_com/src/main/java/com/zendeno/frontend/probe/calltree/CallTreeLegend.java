/*
 * Adds a probe-specific entry to the inherited call tree legend. The same operation icon gets one
 * of two descriptions, chosen by the filter of the probe call tree view passed to the constructor,
 * so the legend text matches how that view records operations.
 */
package com.zendeno.frontend.probe.calltree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tree.legend.IconProvider;
import com.zendeno.frontend.display.base.legend.model.ModelList;
import com.zendeno.frontend.display.base.legend.model.TreeHelper;

public class CallTreeLegend extends com.zendeno.frontend.views.common.calltree.CallTreeLegend {
	public CallTreeLegend(ProbeCallTreeView callTreeView) {
		super(callTreeView);
	}

	@Override
	protected void addProbeLegend(ModelList model) {
		TreeHelper entry;
		// The cast holds because the constructor accepts only a ProbeCallTreeView. If the custom
		// filter is async, the entry explains waiting-state timing of operations started
		// off-thread; otherwise it explains operations deferred to a flush phase.
		if (((ProbeCallTreeView)getCallTreeView()).getCustomFilterSet().getFilter().isAsync()) {
			entry = TreeHelper.createEntry(IconProvider.OPERATION_ICON,
										   FrontendMessages.getMessage("legend.async.operation"),
										   FrontendMessages.getText("legend.async.operation.calltree",
					"This icon is shown as an additional payload icon for operations that were not executed synchronously on the thread they are recorded for. The time the operation is started until the result arrives is measured and recorded in waiting state."));
		} else {
			entry = TreeHelper.createEntry(IconProvider.OPERATION_ICON,
										   FrontendMessages.getMessage("legend.deferred.operation"),
										   FrontendMessages.getText("legend.deferred.operation.calltree",
					"This icon is shown as an additional payload icon for operations that were not executed directly at the call stack they are recorded " +
					"for, but were deferred to a later execution in a \"flush\" phase. The actual call stack in the \"flush\" phase would not be interesting " +
					"because they are not related to your programming logic."));
		}
		// Exactly one entry is added per call, whichever branch ran.
		model.add(entry);
	}
}
