/*
 * Builds the text label of one call tree node. buildLabel puts the parts together in this order: a
 * lead part (percentage and value), an optional call-count part, the superclass details and, for
 * semantic nodes, an inline note. The result is stored in the inherited text field. Subclasses
 * change what is counted through the getCountLabel, getCount and getUnitSuffix hooks without
 * touching the layout. Settings, data type, value format and JFR/time state are read from the
 * owning view on every call, and that view must be a ThreadContext because getThreadContext casts
 * it.
 */
package com.zendeno.frontend.threadview;

import com.welneria.framework.gui.HtmlFormatter;
import com.welneria.framework.text.NumberFormatter;
import com.zendeno.agent.probe.structures.RecordedCounts;
import com.zendeno.config.view.ConfigModel;
import com.zendeno.config.view.ProfileSettings;
import com.zendeno.config.view.format.ValueFormat;
import com.zendeno.core.analysis.Expandable2;
import com.zendeno.core.analysis.SemanticNode;
import com.zendeno.core.comm.request.ProbeFormat;
import com.zendeno.core.comm.request.ProbeValueScope;
import com.zendeno.core.tree.CallTreeNode;
import com.zendeno.core.tree.LabelMode;
import com.zendeno.core.tree.NodeKind;
import com.zendeno.core.tree.OperationKind;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.common.view.ValueFormatter;
import com.zendeno.frontend.common.view.units.DataType;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.views.calltree.model.TreeViewNode;

import java.util.Map;

/**
 * Shared implementation of call tree node rendering, extended by
 * {@link com.zendeno.frontend.tree.node2.InheritedNodeRenderer}.
 */
public abstract class AbstractNodeRenderer extends TreeViewNode
{
    /**
     * Built once when the class loads: the message is wrapped to width 450, and the
     * start-recordings menu name is substituted for its {0} placeholder.
     */
    private static final String HELP_TEXT =
            HtmlFormatter.wrap(450,
                    CommonMessages.buildHtml("cpu.recording.help",
                            "To record CPU for probe events, go to the CPU views and start recording there.<br/><br/>Alternatively, " +
                                    "combine CPU recording with probe recording in a <b>recording profile</b> to record " +
                                    "both probe data and CPU data at the same time. " +
                                    "Recording profiles can be configured by clicking \"{0}\" in the tool bar.")
                            .format(FrontendMessages.getMessage("start.recordings.menu")));

    public static final String TIME_KEY = "time";

    public AbstractNodeRenderer(CallTreeNode node, MethodTreeModel model)
    {
        super(node, model);
    }


    @Override
    protected String getHelpText()
    {
        return HELP_TEXT;
    }

    @Override
    public void reset()
    {
        super.reset();
        // Clears cachedValue together with the superclass state so that a value computed before
        // the reset is not reused afterwards.
        cachedValue = null;
    }

    protected boolean isInTimeMode()
    {
        return getView().isTimeMode();
    }

    public abstract String getUnitSuffix();


    @Override
    protected void buildLabel()
    {
        // Invisible nodes keep whatever text they already had; nothing is rebuilt for them.
        if (!isNodeVisible())
        {
            return;
        }

        StringBuilder b = new StringBuilder();
        if (getConfig() != null)
        {
            appendLeadText(b);

            // Because && binds tighter than ||, the count is shown in two cases. The first is
            // probe recording without a running JFR session. The second is when call counts are
            // enabled outside time mode and either there is no parent, the parent is not
            // synthetic, or the view has a label override and the node's line number equals the
            // ASYNC_EXECUTION code.
            if (((FrontendSession)getView().getSession()).isProbeRecording()
                    && !getView().isJfrRunning()
                    || getConfig().showsCallCount()
                    && !isInTimeMode()
                    && (getParentNode() == null
                    || getParentNode().getKind() != NodeKind.SYNTHETIC_NODE
                    || getView().hasLabelOverride()
                    && getNode().getLineNumber() == OperationKind.ASYNC_EXECUTION.getCode()))
            {
                appendCallDetail(b);
            }
        }

        // Details are appended even when getConfig() returned null and the lead and count parts
        // were skipped.
        appendDetails(b, false);

        ProfileSettings settings = getConfig();
        if (getNode() instanceof SemanticNode)
        {
            SemanticNode semanticNode = (SemanticNode)getNode();
            // The inline note needs values enabled in the settings, values present in the view and
            // a positive inlined time; capped nodes get the "up to" wording.
            if (settings.showsValues()
                    && getView().hasValues()
                    && semanticNode.getInlinedTime() > 0)
            {
                b.append(" (");
                String inlineText = buildInlineText(b, semanticNode);
                if (semanticNode.isCapped())
                {
                    b.append(CommonMessages.getString("up.to.0.was.already.inline", inlineText));
                }
                else
                {
                    b.append(CommonMessages.getString("0.was.already.inline", inlineText));
                }
                b.append(")");
            }
        }

        text = b.toString();
    }

    /**
     * Formats the inlined time with the view's value format. Outside time mode, a positive caller
     * count adds the from-calls infix and the count. For example, a count of 3 yields the time,
     * the infix, then "3 " followed by the unit suffix, the display unit and a trailing space.
     */
    private String buildInlineText(StringBuilder b, SemanticNode semanticNode)
    {
        StringBuilder inlineText = new StringBuilder();
        ValueFormatter.appendFormatted(inlineText, semanticNode.getInlinedTime(), DataType.TIME, getFormat());

        if (!isInTimeMode())
        {
            int inlinedCount = semanticNode.getCallerCount();
            if (inlinedCount > 0)
            {
                inlineText
                        .append(" ")
                        .append(CommonMessages.getString("from.calls.infix"))
                        .append(" ");
                appendCountWithLabel(inlineText, null, inlinedCount);
            }
        }


        return inlineText.toString();
    }

    protected ValueFormat getFormat()
    {
        return getView().getValueFormat();
    }

    /**
     * Prefixes "- " so the count is separated from the lead text that buildLabel appended before
     * it.
     */
    protected void appendCallDetail(StringBuilder b)
    {
        CallTreeNode node = getNode();
        b.append("- ");
        appendCountWithLabel(b, getCountLabel(node), getCount(node));
    }

    /**
     * The default has no label; subclasses may return a word that is placed between the number and
     * the unit.
     */
    protected String getCountLabel(CallTreeNode node)
    {
        return null;
    }

    protected int getCount(CallTreeNode node)
    {
        return node.getCount();
    }

    /**
     * Produces the formatted count, a space, the optional label plus a space, the unit suffix, the
     * view's display unit and a trailing space, so that the next label part stays separated.
     */
    protected final void appendCountWithLabel(StringBuilder b, String label, int count)
    {
        b.append(NumberFormatter.format(count));
        b.append(" ");
        if (label != null)
        {
            b.append(label).append(" ");
        }
        b.append(getUnitSuffix());
        b.append(getThreadContext().getDisplayUnit());
        b.append(" ");
    }

    /**
     * Throws ClassCastException when the view is not a ThreadContext; count labels and label
     * suppression depend on it.
     */
    private ThreadContext getThreadContext()
    {
        return (ThreadContext)getView();
    }

    @Override
    public void appendNodeText(StringBuilder b, boolean html, LabelMode mode, ProbeFormat valueFormat)
    {
        // Expandable2 nodes show the view's label text for their key instead of the normal node
        // text; the html, mode and format arguments are not used for them.
        if (getNode() instanceof Expandable2)
        {
            String key = ((Expandable2)getNode()).getLabelKey();
            b.append(getView().getLabelText(key, null));
        }
        else
        {
            super.appendNodeText(b, html, mode, valueFormat);
        }
    }

    protected void appendLeadText(StringBuilder b)
    {
        CallTreeView view = getView();

        // No percentage for root-level or excluded nodes.
        if (!isRootLevel() && !isExcluded())
        {
            b.append(getPercent());
            b.append("% ");
        }

        ProfileSettings settings = getConfig();

        long value = getNode().getValue();
        if (settings.showsValues()
                && view.hasValues()
                && value > 0)
        {
            // The separator is added only after a percentage, so a root-level label starts
            // directly with the value.
            if (!b.isEmpty())
            {
                b.append("- ");
            }

            appendValue(settings, value, b);
        }
    }

    /**
     * With JFR running, the raw value is written. Otherwise, root-level nodes get the value
     * formatted for the view's data type, and other nodes go through appendDelta together with the
     * node's call count.
     */
    protected void appendValue(ProfileSettings settings, long time, StringBuilder b)
    {
        if (getView().isJfrRunning())
        {
            ValueFormatter.appendValue(b, time);
            b.append(' ');

        }
        else
        {
            DataType dataType = getView().getDataType();
            if (isRootLevel())
            {
                ValueFormatter.appendFormatted(b, time, dataType, getFormat());
                b.append(' ');
            }
            else
            {
                ValueFormatter.appendDelta(time, getNode().getCount(), b, settings, dataType, getFormat());
            }
        }
    }

    public ProfileSettings getConfig()
    {
        return (ProfileSettings)getView().getConfigModel();
    }

    @Override
    protected void appendRecordedNote(StringBuilder b)
    {
        RecordedCounts counts = getCounts();
        int recordedCount = counts.getRecordedCount();
        int total = getRecordedSummary().getTotalCount();
        // The note is added only when the recorded count differs from the total count of the
        // recorded summary.
        if (recordedCount != total)
        {
            b.append(", ");
            b.append(CommonMessages.getString("recorded.for.0.node.label", formatSource(total)));
        }
    }

    private String formatSource(int total)
    {
        // The total is looked up as a ProbeValueScope code; a code with no scope gives an empty
        // message argument.
        ProbeValueScope scope = ProbeValueScope.fromCode(total);
        if (scope != null)
        {
            return scope.toString().trim();
        }
        return "";
    }

    private RecordedCounts getCounts()
    {
        return getView().getRecordedCounts();
    }


    /**
     * For size data, the allocationBytes property is used instead of the time value.
     */
    @Override
    protected String getPropertyName()
    {
        return getView().getDataType() == DataType.SIZE ? "allocationBytes" : TIME_KEY;
    }

    @Override
    protected void putLabels(Map<String, String> propertyValues, String suffix)
    {
        // When the thread context suppresses labels, no label properties are added at all.
        if (!getThreadContext().isLabelSuppressed())
        {
            super.putLabels(propertyValues, suffix);
        }
    }

    @Override
    public ConfigModel getNodeConfig()
    {
        // The node configuration is the same ProfileSettings object used for rendering.
        return getConfig();
    }

}
