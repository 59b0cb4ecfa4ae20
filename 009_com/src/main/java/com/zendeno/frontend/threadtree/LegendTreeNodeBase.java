/*
 * Supplies legend entries for call trees that depend on thread status. It adds a count column
 * entry whose wording depends on two things: whether the host's thread status filter counts
 * invocations, and whether the host is a hot spot view. It also adds a native-call icon entry
 * after the inherited native entries, and registers the current status label as a legend key.
 * Several methods cast the host to ThreadStatusView, so the host passed to the constructor must
 * implement that type.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.HtmlUtil;
import com.zendeno.core.snapshot.params.AggregationLevel;
import com.zendeno.core.snapshot.params.ThreadStatus;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.shared.view.tree.IconLabel;
import com.zendeno.frontend.shared.view.tree.TreeIcons;
import com.zendeno.frontend.shared.view.tree.legend.LegendBuilder;
import com.zendeno.frontend.shared.view.tree.legend.LegendItem;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.cpu.tree.TreeLegendProvider;
import com.zendeno.frontend.views.cpu.tree.TreeViewHost;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class LegendTreeNodeBase extends TreeLegendProvider {
    /**
     * Built once in the static block and shared by all subclasses. It begins with a paragraph
     * break, so it can be appended directly after other legend HTML.
     */
    protected static final String threadStatusLegend;

    static {
        // The two placeholders are filled from the RUNNING and ALL enum values, so the text names
        // the default status and the all-statuses choice through the enum's own text.
        threadStatusLegend = HtmlUtil.paragraphBreak() + FrontendMessages.buildText("legend.thread.status", "The thread status selector in the top-right corner is set to \"{0}\" by default. To get wall clock times that can be compared with external time measurements, select a single thread and switch the thread status selector to \"{1}\".").format(new Object[]{ThreadStatus.RUNNING, ThreadStatus.ALL});
    }

    protected LegendTreeNodeBase(TreeViewHost host) {
        super(host);
    }

    /**
     * Adds one column entry titled with the current status label. The filter picks invocation or
     * event wording, and the view picks hot spot or plain wording. For example, a hot spot view
     * whose filter does not count invocations gets the "legend.hot.spot.events" title, with the
     * hot spot note appended to the description.
     */
    @Override
    public void addCountLegend(LegendBuilder legend) {
        TreeViewHost host = this.getHost();
        String statusText = this.getStatusText();
        boolean hotSpots = host.isHotSpotView();
        // Empty outside hot spot views, so both branches below can append it without a check.
        String hotSpotNote = hotSpots ? HtmlUtil.paragraphBreak() + FrontendMessages.getText("legend.hotspots.count", "The count does not refer to this node, but to the contribution of this call stack to the measurement displayed on the top-level hot spot.") : "";
        // If the host is not a ThreadStatusView, this cast throws ClassCastException.
        if (((ThreadStatusView) host).getThreadStatusFilter().countsInvocations()) {
            legend.add(LegendItem.forColumn(statusText, hotSpots ? FrontendMessages.getMessage("legend.hotspot.invocations") : FrontendMessages.getMessage("legend.invocations"), FrontendMessages.getText("legend.hotspot.invocations", "The number of invocations associated with the current node.") + hotSpotNote));
        } else {
            legend.add(LegendItem.forColumn(statusText, hotSpots ? FrontendMessages.getMessage("legend.hot.spot.events") : FrontendMessages.getMessage("legend.events"), FrontendMessages.getText("legend.hotspot.events", "The number of events associated with the current node. This is not an invocation count, but a count of <b>how many calls resulted in the selected thread status</b>.") + hotSpotNote));
        }

    }

    /**
     * Keeps the inherited native entries and then appends the native-method icon entry. The level
     * argument is only passed on to the superclass.
     */
    @Override
    protected void addNativeLegend(LegendBuilder legend, AggregationLevel level) {
        super.addNativeLegend(legend, level);
        legend.add(LegendItem.forIcon(new IconLabel(TreeIcons.NATIVE_METHOD), FrontendMessages.getMessage("legend.native.call"), FrontendMessages.getText("legend.native.call", "When <b>async sampling</b> is chosen as the method call recording type and the <b>native sampling option</b> is selected in the profiling settings, the call tree contains native call stacks.<p>ZendeNo shows the file name of the native library in square brackets at the beginning.</p><p>With respect to the aggregation level, native libraries act like classes, so in the \"classes\" aggregation level all subsequent calls within the same native library will be aggregated into a single node. The \"packages\" aggregation level aggregates all subsequent native method calls into a single node regardless of the native library.</p>")));
    }

    /**
     * The same label serves as the count column title and as a legend key, so the two always
     * match.
     */
    protected String getStatusText() {
        return ((ThreadStatusView) this.getHost()).getThreadStatusLabel();
    }

    /**
     * Adds the status label after the keys the superclass collects, so the key set also holds the
     * title used by the count legend entry.
     */
    @Override
    public void collectLegendKeys(DefaultMutableTreeNode node, Set<Object> keys) {
        super.collectLegendKeys(node, keys);
        this.addLegendKey(this.getStatusText(), keys);
    }
}
