/*
 * Builds the text label of a CPU call-tree node from the view's CpuCallTreeSettings: percentage,
 * optional total and average time, optional invocation count, then the node's description.
 * Subclasses supply the invocation label and may extend appendDetails. Settings are reached
 * through the owning view, which must be an AbstractCallTreeView.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.comm.message.RecordingMode;
import com.zendeno.core.model.CallTreeNode.NodeData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.settings.CpuCallTreeSettings;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.chart.options.TimeUnit;
import com.zendeno.frontend.detail.MetricFormatter;
import com.zendeno.frontend.tables.MeasureUnit;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.view.detail.tree.NodeTreeModel;

public abstract class AbstractCallTreeNode extends NodeStats
{
    public AbstractCallTreeNode(NodeData nodeData, NodeTreeModel model)
    {
        super(nodeData, model);
    }

    /**
     * Also drops the cached name and display text so both are rebuilt from the new description.
     */
    public void clearDescription()
    {
        super.clearDescription();
        cachedName = null;
        cachedDisplayText = null;
    }

    protected abstract String getInvocationLabel();

    protected void updateDescription()
    {
        // If the node cannot be resolved, the previous description stays.
        if (!resolve())
            return;
        StringBuffer text = new StringBuffer();
        if (getSettingsNode() != null)
        {
            appendDetails(text);
            // invocation counts are not available when sampling
            if (getSettingsNode().isShowInvocationCount())
            {
                if (getOwnerView().getWindow().getSession().getPendingCallback().getRecordMode() != RecordingMode.SAMPLING)
                {
                    text.append("- ");
                    text.append(FrontendApplication.formatNumber(getNodeData().getCount()));
                    text.append(getInvocationLabel());
                }
            }
        }
        appendDescription(text);
        // The result reads like "12.5% - <time> - 3 inv. " followed by the description, when time
        // and counts are shown.
        description = text.toString();
    }

    protected void appendDescription(StringBuffer text)
    {
        // Hot-spot backtrace data shows its entry's description instead of the inherited one.
        if (getNodeData() instanceof HotSpotValueNode)
            text.append(((HotSpotValueNode) getNodeData()).getEntry().getDescription());
        else
            super.appendDescription(text);
    }

    protected void appendDetails(StringBuffer text)
    {
        text.append(getPercentText());
        text.append("% ");
        CpuCallTreeSettings settings = getSettingsNode();
        if (settings.isShowTime())
        {
            text.append("- ");
            appendTimeValue(settings, getNodeData().getValue(), text);
        }
    }

    /**
     * Appends the value in the configured time unit and, when averages are on and the count is
     * positive, the per-invocation average in brackets; a count of 0 skips it and so avoids
     * dividing by zero. The average uses integer division, so 1000 over 3 calls gives 333.
     */
    protected void appendTimeValue(CpuCallTreeSettings settings, long value, StringBuffer text)
    {
        TimeUnit qualifier = (TimeUnit) settings.getScale();
        MetricFormatter.appendValue(text, value, MeasureUnit.TIME, qualifier);
        int count = getNodeData().getCount();
        if (settings.isShowAverage() && count > 0)
        {
            text.append('[');
            MetricFormatter.appendValue(text, value / count, MeasureUnit.TIME, qualifier);
            text.append(']');
        }
        text.append(' ');
    }

    protected CpuCallTreeSettings getSettingsNode()
    {
        // Throws ClassCastException if the owning view is not an AbstractCallTreeView.
        return ((AbstractCallTreeView) getOwnerView()).getCpuSettings();
    }

    protected PercentageSettings getNodeSettings()
    {
        // Same settings object, exposed as PercentageSettings for the base class.
        return getSettingsNode();
    }


}
