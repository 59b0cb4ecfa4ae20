/*
 * Extends the call-tree legend for a call-site view. buildLegend adds a truncated-traces entry,
 * flagged by whether the view reports truncated traces, and then lets the base class add its
 * entries. addNodeEntries adds a call-site entry after the inherited node entries, with HTML help
 * text that embeds the execution-site icon.
 */
package com.zendeno.frontend.callsites;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.TypedIconNode;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.callstack.view.CallTreeLegend;
import com.zendeno.frontend.cpu.view.CpuMessages;

public class LegendConfigurator extends CallTreeLegend {

	public LegendConfigurator(CallSiteTreeView view) {
		super(view);
	}

	@Override
	public void buildLegend(LegendSection legend) {
		// This entry is added before super.buildLegend runs, so it is added ahead of every
		// inherited entry. Its third argument is the view's hasTruncatedTraces flag.
		legend.addEntry(LegendEntry.forNode(
				new TypedIconNode(NodeIcons.truncatedTracesIcon), CpuMessages.getString("legend.truncated.traces"),
				getView().hasTruncatedTraces()));
		super.buildLegend(legend);
	}

	@Override
	protected void addNodeEntries(LegendSection legend) {
		super.addNodeEntries(legend);
		// format fills the {0,comment:icon} placeholder in the HTML with the markup for the
		// execution-site icon.
		legend.addEntry(LegendEntry.ofIcon(
				NodeIcons.callSiteIcon,
				CpuMessages.getString("legend.call.site.in.request.tracking"),
				CpuMessages.buildHtml(
						"legend.call.site.in.request.tracking",
						"Here, request tracking has intercepted a call from one JVM to another. One call site can lead to multiple execution sites." +
								"<p>Clicking on the hyperlink will take you to the {0,comment:icon} execution site. The ZendeNo window " +
								"with the other VM will be activated.</p>")
						.format(SwingLafUtils.iconHtml(NodeIcons.executionSiteIcon))));
	}

}
