/*
 * Specializes the allocation tree view base for a per-node detail display. It supplies the title
 * shown while data loads and the message shown once the profiled JVM has terminated. It also
 * builds an AllocationDetailModel over the panel it is given and adds the two legend entries that
 * explain its size bars.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.display.base.legend.LegendKind;
import com.zendeno.frontend.display.base.legend.entries.ModelList;
import com.zendeno.frontend.display.base.legend.entries.TreeHelper;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeBarModel;

import static com.zendeno.frontend.FrontendMessages.getHtml;
import static com.zendeno.frontend.FrontendMessages.getMessage;

public class AllocationDetailView extends AllocationTreeViewBase {

    public AllocationDetailView(CallTreeView allocationTree) {
        super(allocationTree);
    }

    @Override
    protected String getLoadingTitle() {
        return "Expecting allocation information";
    }

    @Override
    protected String getUnavailableMessage() {
        return "Further allocation information is unavailable because the profiled JVM has terminated";
    }

    @Override
    protected ThreadTreeBarModel createModel(CallTreeView panel) {
        // A fresh detail model is built for whichever panel the base class passes in, not for the
        // tree handed to the constructor.
        return new AllocationDetailModel(panel);
    }

    @Override
    public void addLegends(ModelList list) {
        // The main bar counts only allocations made in the node itself. Its text also notes that
        // sorting still follows cumulated size, so repeatedly opening first children reaches the
        // heaviest nodes even when Cumulate is off.
        list.add(TreeHelper.createEntry(LegendKind.MAIN_BAR,
                                         getMessage("legend.allocated.shallow.size"),
                                         getHtml("legend.allocated.shallow.size",
                                                 "The <b>shallow size</b> of all allocations that were performed in the current node. " +
                                                 "<b>excluding allocations in nested nodes</b>." +
                                                 "<p>If \"Cumulate\" is not selected in the view settings, the nodes are still " +
                                                 "sorted with respect to cumulated allocated size, so opening first children " +
                                                 "repeatedly will take you to the nodes with most allocations.</p>")));

        // This entry is always added, although its text says nested bars appear only when Cumulate
        // is selected. The legend explains that case in words rather than checking the setting.
        list.add(TreeHelper.createEntry(LegendKind.NESTED_BAR,
                                         getMessage("legend.allocated.shallow.in.nested.nodes"),
                                         getHtml("legend.allocated.shallow.in.nested.nodes",
                                                 "The <b>shallow size</b> of all allocations that were performed in nested nodes. " +
                                                 "This type of percentage bar can only occur if \"Cumulate\" is selected " +
                                                 "in the view settings.")));
    }
}
