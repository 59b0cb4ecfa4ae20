/*
 * Adds a help legend entry for call-site nodes to the inherited node help, including an inline
 * execution-site icon that links the explanation to the execution-site node type.
 */
package com.zendeno.frontend.calltree3;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treeview2.TreeNodeAction;

public class CallSiteHelp extends TreeNodeAction {
    public CallSiteHelp(InvocationTreeView view) {
        super(view);
    }

    @Override
    protected void addHelpText(LegendSection section) {
        // The inherited entries are added first, so the call-site entry appears after them in the
        // section.
        super.addHelpText(section);
        // The HTML text embeds the execution-site icon through SwingLafUtils.iconHtml, so the
        // legend shows the same icon the hyperlink target uses.
        section.addEntry(LegendEntry.ofIcon(NodeIcons.callSiteIcon, "Call site in request tracking", "Here, request tracking has " +
                "intercepted a call either <b>locally</b> from one thread to another or <b>remotely</b> from one JVM to another. " +
                "One call site can lead to multiple execution sites.<p>Clicking on the hyperlink will take you to the " + SwingLafUtils.iconHtml(NodeIcons.executionSiteIcon) +
                " execution site. For local tracking, the target thread will be selected, and you can use the back button in " +
                "the tool bar to go back to the call site. For remote tracking, the ZendeNo window with the other VM will " +
                "be activated."));
    }
}
