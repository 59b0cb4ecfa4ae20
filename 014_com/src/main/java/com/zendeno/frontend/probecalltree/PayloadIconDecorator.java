/*
 * Tree node action that adds a single legend entry for the payload icon to a legend section. The
 * entry's title and explanation depend on the probe definition of the view: async probes get
 * "Async operation" and all others get "Deferred operation". The same icon is used in both cases.
 */
package com.zendeno.frontend.probecalltree;

import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treeview2.TreeNodeAction;

public class PayloadIconDecorator extends TreeNodeAction {
    public PayloadIconDecorator(ProbeCallTreeView calltree) {
        super(calltree);
    }

    // the payload icon is explained differently for async and deferred probes
    @Override
    protected void decorateLegend(LegendSection sec) {
        LegendEntry entry;
        // The cast relies on getView() returning a ProbeCallTreeView, the type this action is
        // constructed with; any other view type would throw ClassCastException here.
        if (((ProbeCallTreeView) getView()).getProbe().getDefinition().isAsync()) entry = LegendEntry.ofIcon(NodeIcons.asyncIcon, "Async operation", "This icon is shown as an additional payload icon " +
                "for operations that were not executed synchronously on the thread they are recorded for. " +
                "The time the operation is started until the result arrives is measured and recorded in waiting state.");
        else
            entry = LegendEntry.ofIcon(NodeIcons.asyncIcon, "Deferred operation", "This icon is shown as an additional payload icon for operations " +
                    "that were not executed directly at the call stack they are recorded for, but were deferred to a later execution in a \"flush\" phase. " +
                    "The actual call stack in the \"flush\" phase would not be interesting because they are not related to your programming logic.");
        // Exactly one entry is added per call, whichever branch chose it.
        sec.addEntry(entry);
    }
}
