/*
 * Represents one payload entry as a leaf in a thread tree and derives its label, tooltip, export
 * attributes and tree-map size from the payload's time and event count. Time is read for the
 * thread status the host view currently selects, and the host also decides whether values are
 * time-based and whether percentages are hidden. The host must be a ThreadStatusSource and its
 * tree settings a PayloadTreeSettings, because both are cast without checks.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.treemap.TreeMapLevel;
import com.welneria.framework.util.HtmlExport;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.config.threads.ThreadStatusInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.display.base.nodes.GroupingNode;
import com.zendeno.frontend.display.base.tree.AbstractTreeNode;
import com.zendeno.frontend.display.base.tree.MeasuredNode;
import com.zendeno.frontend.threadtree.ThreadStatusSource;
import com.zendeno.settings.tree.PayloadTreeSettings;
import com.zendeno.settings.tree.TreeSettings;
import com.zendeno.settings.tree.options.PercentageBase;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

public class PayloadNode extends AbstractTreeNode implements MeasuredNode, ThreadTreeItem {
    private BasePayloadInfo payload;

    private ThreadTreeModel owner;

    public PayloadNode(ThreadTreeModel owner, BasePayloadInfo payload) {
        this.owner = owner;
        this.payload = payload;

        // init() runs first, and the tree-map size is then set to the payload time for the host's
        // current thread status.
        init();

        if (hasTreeMapInfo()) {
            getTreeMapInfo().size = getTime();
        }
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public String getText() {
        return getTitle();
    }

    public BasePayloadInfo getPayload() {
        return payload;
    }

    @Override
    public void invalidateLabel() {
        // The model is notified only when a label had been cached, so a node that was never
        // rendered raises no change event.
        boolean needsUpdate = cachedLabel != null;
        cachedLabel = null;

        if (needsUpdate) {
            owner.nodeChanged(this);
        }
    }

    @Override
    public long getTime() {
        ThreadStatusInfo timeSource = getTimeSource();

        return payload.getTime(timeSource.getStatus());
    }

    @Override
    public int getCount() {
        return payload.getCount();
    }

    @Override
    public String getTitle() {
        return payload.getDescription();
    }

    @Override
    protected String decorateLabel(String label) {
        CallTreeView host = owner.getHost();
        return host.getStyledLabel(label, this);
    }

    @Override
    protected void appendTimeInfo(StringBuilder sb) {
        // The percent comes first; the rate follows after a "- " separator, and only when the time
        // column is visible and the host works on times rather than counts.
        if (!owner.getHost().isPercentHidden()) {
            sb.append(getPercentText()).append("% ");
        }

        PayloadTreeSettings statistics = getStatistics();
        if (statistics.isTimeVisible() && owner.getHost().isTimeBased()) {
            if (sb.length() > 0) {
                sb.append("- ");
            }
            ValueFormatter.appendRate(getTime(), getCount(), sb, statistics);
        }
    }

    @Override
    protected void appendCountInfo(StringBuilder sb) {
        PayloadTreeSettings statistics = getStatistics();
        // Appends the event count followed by " evt.", with a "- " separator only when percent or
        // time text is already present.
        if (statistics.isCountVisible()) {
            if (sb.length() > 0) {
                sb.append("- ");
            }
            sb.append(FrontendApplication.formatNumber(getCount()));
            sb.append(" evt. ");
        }
    }

    private PayloadTreeSettings getStatistics() {
        return (PayloadTreeSettings)owner.getHost().getTreeSettings();
    }

    private ThreadStatusInfo getTimeSource() {
        ThreadStatusInfo timeSource = ((ThreadStatusSource)owner.getHost()).getThreadStatusInfo();
        return timeSource;
    }

    /**
     * With a PARENT percentage base, the total is the parent's measured value or a call-tree
     * parent's total count, and one grouping node in between is skipped. An unknown parent gives a
     * total of 0, which yields 100. Otherwise the root's total count is used. Example: a measured
     * value of 37 out of 120 gives round(1000*37/120) = 308, and 308 / 10 = 30.8. Equal values
     * also give 100, and a measured value larger than the total is capped at 100.
     */
    public float getPercentOfParent() {
        long totalValue;
        TreeSettings statistics = getStatistics();
        if (statistics != null && statistics.getPercentageBase() == PercentageBase.PARENT) {
            MutableTreeNode parentNode = parent;
            // an intermediate grouping node is skipped
            if (parentNode instanceof GroupingNode) {
                parentNode = (MutableTreeNode)parentNode.getParent();
            }
            if (parentNode instanceof PayloadNode) {
                totalValue = ((PayloadNode)parentNode).getMeasuredValue();
            }
            else if (parentNode instanceof CallTreeNode) {
                totalValue = ((CallTreeNode)parentNode).getTotalCount();
            }
            else {
                totalValue = 0L;
            }
        }
        else {
            totalValue = ((CallTreeNode)owner.getRoot()).getTotalCount();
        }

        long measuredValue = getMeasuredValue();
        float percent = (totalValue == 0 || totalValue == measuredValue) ?
                100 :
                Math.min(100, (float)1 * Math.round((float)1000 * measuredValue / totalValue) / 10);
        return percent;
    }

    /**
     * Time-based hosts compare times and other hosts compare event counts; a parent PayloadNode is
     * measured the same way.
     */
    private long getMeasuredValue() {
        return owner.getHost().isTimeBased() ? getTime() : getCount();
    }

    private String getPercentText() {
        String percentString = String.valueOf(getPercentOfParent());
        // The float text uses a dot, which is swapped for the UI decimal separator, so 30.8
        // becomes 30,8 where a comma is configured.
        percentString = percentString.replace('.', UiConstants.decimalSeparator);
        return percentString;
    }

    @Override
    public void addExportAttributes(Map<String, String> map) {
        super.addExportAttributes(map);

        if (!owner.getHost().isPercentHidden()) {
            map.put("percent", getPercentText());
        }
        
        if (payload.isDeferred()) {
        	map.put("deferred", "true");
        }
    }

    @Override
    protected boolean hasTreeMapInfo() {
        // Tree-map data exists only when the node has an owner, percentages are shown and the
        // model is in tree-map mode.
        return owner != null && !owner.getHost().isPercentHidden() && owner.isTreeMap();
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        super.setParent(newParent);

        if (hasTreeMapInfo()) {
            // The level is the node's depth: a child of the root has a path of length 2 and gets
            // level 1.
            getTreeMapInfo().level = new TreeMapLevel(getPath().length - 1);
        }
    }

    @Override
    public String getFilterText() {
        return payload.getDescription();
    }
    
    @Override
    public String getTooltip()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>").append(HtmlExport.escapeHtml(getTitle())).append("</b>");
        sb.append("<br>").append(FrontendMessages.getMessage("time.label")).append(" ");
        // Reuses the label's time text, so percent and rate appear here under the same visibility
        // rules; the title is HTML-escaped before it is embedded.
        appendTimeInfo(sb);

        PayloadTreeSettings statistics = getStatistics();
        if (statistics.isCountVisible()) {
            sb.append("<br>").append(FrontendMessages.getMessage("calls.label")).append(" ");
            sb.append(FrontendApplication.formatNumber(getCount()));
        }

        appendTooltipDetails(sb);
        return sb.toString();
    }    
}
