/*
 * Serves as the hot spot view's tree cell renderer and legend, adding help entries for the
 * operation icons after the inherited ones. Whether the probe is async, read from the session's
 * probe metadata, selects the wording of the deferred-operation entry and of the note inside the
 * direct-operation entry. Both entries use the same icons that buildOperationNodes in HotSpotView
 * puts on its direct and deferred groups.
 */
package com.zendeno.frontend.probe.hotspot;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.frontend.ui.view.tree.HelpIcon;
import com.zendeno.frontend.ui.view.tree.Icons;
import com.zendeno.frontend.ui.view.tree.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.views.common.treeview.LegendBase;

public class OperationLegend extends LegendBase {

    public OperationLegend(HotSpotView view) {
        super(view);
    }
    
    @Override
    public void addHelpEntries(HelpBuilder helpBuilder) {
        super.addHelpEntries(helpBuilder);
        
        HotSpotView probeView = (HotSpotView) getView();
        // An async probe gets the "Async operation" entry, otherwise "Deferred operation"; both
        // show the deferred-operation icon.
        boolean async = probeView.getSession().getProbeMetaData().isAsync();
        HelpText form;
        if (async) {
            form = HelpText.create(new HelpIcon(Icons.DEFERRED_OPERATION), "Async operation",
                    "This icon is shown directly below the hot spot for operations that were not executed synchronously on the thread they are recorded for.<p>" +
                    "The backtraces show where the operations were triggered, not where they were actually executed. " +
                    "The time is measured from the triggering until the result arrives and is recorded in waiting state.");
            
        }
        else {
            form = HelpText.create(new HelpIcon(Icons.DEFERRED_OPERATION), "Deferred operation",
                    "This icon is shown directly below the hot spot for operations that were deferred to a \"flush\" phase.<p>" +
                    "The backtraces show where the operations were triggered, not where they were actually executed. " +
                    "The actual backtraces would not be interesting because they are not related to your programming logic.");
            
        }
        // The deferred or async entry is added before the direct-operation entry, whose closing
        // note names async or deferred operations to match it.
        helpBuilder.add(form);
        helpBuilder.add(HelpText.create(new HelpIcon(Icons.DIRECT_OPERATION), "Direct operation",
                    "This icon is shown directly below the hot spot for operations that were executed synchronously and contains backtraces for the hot spot." +
                    "<p>This probe also handles " + (async ? "async" : "deferred") + " operations that are shown under a " + 
                    EditorUiUtils.getIconHtml(Icons.DEFERRED_OPERATION) + " different container node."));
    }
    
}
