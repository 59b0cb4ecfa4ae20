/*
 * Builds the help legend for the hot spot panel on top of the call tree help. It puts a
 * truncated-traces entry, whose text comes from the panel, ahead of the inherited entries. It
 * appends a call-site entry after the inherited node help.
 */
package com.zendeno.frontend.j.hotspot;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.frontend.ui.view.common.Icons;
import com.zendeno.frontend.ui.view.common.OverlayIcon;
import com.zendeno.frontend.ui.view.common.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.views.calltree.view.CallTreeHelp;

public class HotSpotHelpView extends CallTreeHelp {

    public HotSpotHelpView(HotSpotPanel panel) {
        super(panel);
    }

    public void addHelpEntries(HelpBuilder helpBuilder)
    {
        // Added before the superclass entries, so the truncated-traces row comes first in the
        // help.
        helpBuilder.add(HelpText.create(new OverlayIcon(Icons.TRUNCATED_ICON), "Truncated traces", getPanel().getTruncatedTracesText()));
        super.addHelpEntries(helpBuilder);
    }

    protected void addNodeHelp(HelpBuilder helpBuilder)
    {
        super.addNodeHelp(helpBuilder);
        // The text embeds the execution-site icon as inline HTML, so the legend shows the same
        // icon the hyperlink leads to.
        helpBuilder.add(HelpText.create(Icons.CALL_SITE_ICON, "Call site in request tracking", "Here, request tracking has intercepted a call from one JVM to another. One call site can lead to multiple execution sites.<p>Clicking on the hyperlink will take you to the " + EditorUiUtils.iconHtml(Icons.EXECUTION_SITE_ICON) + " execution site. The ZendeNo window with the other VM will be activated."));
    }
}
