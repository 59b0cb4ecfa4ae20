/*
 * Supplies the legend for the probe hot spot tree's cell renderer. After the inherited entries it
 * adds two icon entries: one for operations that did not run directly on the recorded thread, and
 * one for direct operations. The title and wording of both entries depend on whether the view's
 * probe definition is async.
 */
package com.zendeno.frontend.probehotspot;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.calltree.IconNode;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.views.base.calltree.CallTreeCellRenderer;

public class HotSpotHelpProvider extends CallTreeCellRenderer {

    public HotSpotHelpProvider(ProbeHotSpotsView view) {
        super(view);
    }

    @Override
    public void addHelpEntries(LegendSection section) {
        super.addHelpEntries(section);

        // The flag is read from the view's probe definition on every call, so the legend follows
        // the probe being shown. The cast holds because the only constructor takes a
        // ProbeHotSpotsView.
        boolean async = ((ProbeHotSpotsView)getView()).getProbeDetails().getDefinition().isAsync();
        LegendEntry deferredEntry;
        if (async) {
            deferredEntry = LegendEntry.ofIcon(new IconNode(NodeIcons.asyncIcon), "Async operation",
                    "This icon is shown directly below the hot spot for operations that were not executed synchronously on the thread they are recorded for.<p>The backtraces show where the operations were triggered, not where they were actually executed. The time is measured from the triggering until the result arrives and is recorded in waiting state.");
        } else {
            deferredEntry = LegendEntry.ofIcon(new IconNode(NodeIcons.asyncIcon), "Deferred operation",
                    "This icon is shown directly below the hot spot for operations that were deferred to a \"flush\" phase.<p>The backtraces show where the operations were triggered, not where they were actually executed. The actual backtraces would not be interesting because they are not related to your programming logic.");
        }
        section.addEntry(deferredEntry);

        // This text names the other group ("async" or "deferred") from the same flag and embeds
        // the async icon as inline HTML. That keeps it consistent with the entry added above.
        LegendEntry directEntry = LegendEntry.ofIcon(new IconNode(NodeIcons.syncIcon), "Direct operation",
                "This icon is shown directly below the hot spot for operations that were executed synchronously and contains backtraces for the hot spot.<p>This probe also handles "
                        + (async? "async": "deferred") + " operations " + "that are shown under a "
                        + SwingLafUtils.iconHtml(NodeIcons.asyncIcon) + " different container node.");
        section.addEntry(directEntry);
    }

}
