/*
 * Leaf node of a payload tree that labels itself with the payload description and shows its share
 * of a total as a percentage, optionally followed by average time and event count. The node's
 * value is either the payload's time for the view's selected measurement or its count, depending
 * on whether the view shows times. The percent base is either the root total or the nearest
 * non-grouping parent's value, as chosen in the view settings.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.util.NumberFormats;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.model.types.MeasurementSelection;
import com.zendeno.frontend.filter.ValueFormatter;
import com.zendeno.frontend.base.view.grouping.GroupingNode;
import com.zendeno.frontend.base.view.tree.LabeledTreeNode;
import com.zendeno.frontend.base.view.tree.TimeCountNode;
import com.zendeno.frontend.views.cpu.probes.MeasurementView;
import com.zendeno.settings.views.PayloadViewSettings;
import com.zendeno.settings.views.TreeViewSettings;
import com.zendeno.settings.views.format.PercentageBase;
import com.zendeno.settings.views.format.TimeFormatSettings;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

public class PercentTreeNode extends LabeledTreeNode implements TimeCountNode, PayloadNode {
    private BasePayloadInfo payloadInfo;
    private PayloadTreeModel treeModel;

    public PercentTreeNode(PayloadTreeModel treeModel, BasePayloadInfo payloadInfo) {
        this.treeModel = treeModel;
        this.payloadInfo = payloadInfo;
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    @Override
    public String getLabel() {
        return getDescription();
    }

    public BasePayloadInfo getPayloadInfo() {
        return payloadInfo;
    }

    @Override
    public void clearCache() {
        // The model is notified only when a label had been cached, so clearing a node with no
        // cached label fires no change event.
        boolean notify = cachedLabel != null;

        cachedLabel = null;

        if (notify) {
            treeModel.nodeChanged(this);
        }
    }

    @Override
    public long getTimeValue() {
        MeasurementSelection sample = getSampleData();
        return payloadInfo.getTime(sample.getMeasurement());
    }

    @Override
    public int getCountValue() {
        return payloadInfo.getCount();
    }

    @Override
    public String getDescription() {
        return payloadInfo.getDescription();
    }

    @Override
    protected String formatText(String text) {
        return treeModel.getView().formatNodeText(text, this);
    }

    @Override
    protected void appendDetails(StringBuilder buf) {
        // Produces text such as "33,3% - " followed by the average time; "- " is added only when
        // something precedes it.
        if (!treeModel.getView().isPercentageHidden()) {
            buf.append(getPercentText());
            buf.append("% ");
        }

        PayloadViewSettings settings = getSettings();
        if (settings.isShowingAverageTime() && treeModel.getView().isShowingTimes()) {
            if (buf.length() > 0) {
                buf.append("- ");
            }
            ValueFormatter.appendAverageTime(getTimeValue(), getCountValue(), buf, settings, (TimeFormatSettings) settings.getTimeFormat());
        }
    }

    @Override
    protected void appendEventCount(StringBuilder buf) {
        PayloadViewSettings settings = getSettings();
        if (settings.isShowingEventCount()) {
            if (buf.length() > 0) {
                buf.append("- ");
            }
            buf.append(NumberFormats.formatCount(getCountValue()));
            buf.append(" evt. ");
        }
    }

    private PayloadViewSettings getSettings() {
        return (PayloadViewSettings) treeModel.getView().getViewSettings();
    }

    private MeasurementSelection getSampleData() {
        return ((MeasurementView) treeModel.getView()).getMeasurementSelection();
    }

    /**
     * Returns 100 when the total is zero or equals the value, otherwise the share rounded to one
     * decimal and capped at 100. Example: value 333 of total 1000 gives round(333.0) / 10 = 33.3;
     * value 1500 of 1000 gives 150, capped to 100.
     */
    public float getPercent() {
        long totalTree = getTotal();

        long value = getValue();

        float result;
        if (totalTree == 0 || totalTree == value) {
            result = 100;
        } else {
            result = Math.round(1000f * value / totalTree) / 10f;
            result = Math.min(100, result);
        }

        return result;
    }

    /**
     * With the PARENT base, one grouping level is skipped, then the parent node's value or the
     * root's total is used. Any other parent yields 0, which getPercent shows as 100. Every other
     * base uses the root total.
     */
    private long getTotal() {
        TreeViewSettings callTreeSettings = getSettings();
        long totalTree;
        if (callTreeSettings != null && callTreeSettings.getPercentageBase() == PercentageBase.PARENT) {
            MutableTreeNode parent = this.parent;
            // grouping nodes are skipped when looking for the parent value
            if (parent instanceof GroupingNode) {
                parent = (MutableTreeNode) parent.getParent();
            }
            if (parent instanceof PercentTreeNode) {
                totalTree = ((PercentTreeNode) parent).getValue();
            } else if (parent instanceof PayloadRootNode) {
                totalTree = ((PayloadRootNode) parent).getTotalValue();
            } else {
                totalTree = 0;
            }
        } else {
            totalTree = ((PayloadRootNode) treeModel.getRoot()).getTotalValue();
        }
        return totalTree;
    }

    private long getValue() {
        // Times when the view shows them, counts otherwise; a parent node resolves its value the
        // same way through its own getValue.
        return treeModel.getView().isShowingTimes() ? getTimeValue() : getCountValue();
    }

    private String getPercentText() {
        // Rewrites the float text with the number format's decimal separator, e.g. "33.3" becomes
        // "33,3" when that separator is a comma.
        return String.valueOf(getPercent()).replace('.', NumberFormats.DECIMAL_SEPARATOR);
    }


    /**
     * Adds the percent text unless percentages are hidden, and adds "deferred" = "true" only for
     * deferred payloads.
     */
    @Override
    public void putAttributes(Map<String,String> m) {
        super.putAttributes(m);
        if (!treeModel.getView().isPercentageHidden()) {
            m.put("percent", getPercentText());
        }
        if (payloadInfo.isDeferred()) {
            m.put("deferred", "true");
        }
    }
}
