/*
 * Tree node for time call trees that builds its label, tooltip and export properties from the
 * entry data and the owning panel's time settings. Each text starts with the percentage and, when
 * enabled, the formatted total time; call counts are added when showCalls is on and the session is
 * not sampling. Entries that are HiddenNode use their label component's text. Every method that
 * reads the view context casts it to ThreadTreeTimePanel.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.data.ThreadInfo;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.common.SizeFormatter;
import com.zendeno.frontend.E.A.treeview.HiddenNode;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.shared.lib.html.HtmlEscaper;

import java.util.Map;

import javax.swing.tree.TreePath;

public abstract class TimeTreeNode extends ProfileTreeNode {

    public TimeTreeNode(CallTreeData.Entry data, CallTreeModel treeModel) {
        super(data, treeModel);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The cached texts are cleared together with the inherited state, so the next request
        // rebuilds them.
        shortText = null;
        longText = null;
    }

    @Override
    public String getTooltip() {
        // An entry that cannot be resolved shows "<error>" instead of a tooltip.
        if (!ensureResolved())
            return "<error>";

        StringBuilder buffer = new StringBuilder("<html><b>");
        buffer.append(HtmlEscaper.escape(getDetailText()));
        buffer.append("</b><br>Time: ");
        appendShort(buffer);
        if (getSettings().isShowCalls() && !isSampling())
            buffer.append("<br>Calls: ").append(FrontendApplication.formatNumber(getData().getCount()));

        buffer.append("<br>Depth: ");

        // A flagged node reads its depth from its parent node's call tree.
        ProfileTreeNode dataNode = isFlagged() ? (ProfileTreeNode) getParent() : this;

        // On failure the path and the stack trace are printed, and the tooltip still ends with "
        // levels" but has no number.
        try {
            // The depth metric is truncated to an int.
            buffer.append((int) dataNode.getCallTree().metrics.getDepth());
        } catch (Exception e) {
            System.err.println(new TreePath(getPath()));
            e.printStackTrace();
        }

        buffer.append(" levels");

        return buffer.toString();
    }

    protected boolean isSampling() {
        return getViewContext().getWindow().getSession().getMode() == RecordingType.SAMPLING;
    }

    protected abstract String getCountLabel();

    @Override
    protected void resetLabel() {
        if (!ensureResolved())
            return;

        StringBuilder b = new StringBuilder();

        // With null settings, the label holds only the text from appendText, with no percentage,
        // time or count.
        if (getSettings() != null) {
            appendShort(b);

            if (getSettings().isShowCalls() && !isSampling()) {
                // The count label and unit suffix are joined with no space between them, and the
                // whole count part is skipped in sampling mode.
                b.append("- ").append(FrontendApplication.formatNumber(getData().getCount()))
                        .append(" ").append(getCountLabel()).append(((ThreadTreeTimePanel) getViewContext()).getUnitSuffix()).append(" ");
            }
        }

        appendText(b);

        label = b.toString();
    }

    @Override
    protected void appendText(StringBuilder b) {
        if (getData() instanceof HiddenNode)
            b.append(((HiddenNode) getData()).getLabelComponent().getText());
        else
            super.appendText(b);
    }

    @Override
    protected void appendShort(StringBuilder b) {
        // appendShort needs non-null settings; getTooltip calls it without the null check that
        // resetLabel makes.
        b.append(getPercentText()).append("% ");

        com.zendeno.config.views.TimeSettings settings = getSettings();
        if (settings.isShowTime()) {
            b.append("- ");
            appendTime(settings, getData().getTotalTime(), b);
        }
    }

    protected void appendTime(com.zendeno.config.views.TimeSettings settings, long time, StringBuilder b) {
        SizeFormatter.formatTime(time, getData().getCount(), b, settings);
    }

    @Override
    protected com.zendeno.config.views.TimeSettings getSettings() {
        return ((ThreadTreeTimePanel) getViewContext()).getTimeSettings();
    }

    @Override
    protected void appendExtra(StringBuilder b) {
        // When the selected thread differs from the thread the settings root was recorded for, ",
        // recorded for "<name>"" is appended, with the name taken from ThreadInfo.forId and
        // trimmed.
        int threadId = ((ThreadTreeTimePanel) getViewContext()).getThreadSelectorPanel().getSelectedStatus().getThreadId();
        int rootId = getSettingsRoot().getThreadId();

        if (threadId != rootId) {
            b.append(", recorded for \"").append(ThreadInfo.forId(rootId).toString().trim()).append("\"");
        }
    }

    @Override
    protected String getValueKey() {
        return "time";
    }

    @Override
    public void fillProperties(Map<String, String> props) {
        // For hidden nodes the export writes the label text as "value", the time under the "time"
        // key and the call count, instead of the inherited properties.
        if (getData() instanceof HiddenNode) {
            props.put("value", ((HiddenNode) getData()).getLabelComponent().getText());
            props.put(getValueKey(), String.valueOf(getTime()));
            props.put("count", String.valueOf(getData().getCount()));
        } else
            super.fillProperties(props);
    }
}
