/*
 * Extends the shared renderer so that labels also show the inherited total value and the time and
 * counts moved out of a node, and so that semantic call counts take precedence over plain ones.
 * appendLeadText, appendMovedInfo and appendCallDetail work together. When a node has only moved
 * time, with zero value and count, appendMovedInfo returns false and appendCallDetail leaves out
 * the count, so only the moved part appears.
 */
package com.zendeno.frontend.tree.node2;

import com.zendeno.config.view.ProfileSettings;
import com.zendeno.config.view.format.ValueFormat;
import com.zendeno.core.analysis.SemanticNode;
import com.zendeno.core.tree.CallTreeNode;
import com.zendeno.core.tree.MovedCounts;
import com.zendeno.frontend.common.view.ValueFormatter;
import com.zendeno.frontend.common.view.units.DataType;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.threadview.AbstractNodeRenderer;

/**
 * Node renderer that also shows the inherited value and the moved counts of a node.
 */
public class InheritedNodeRenderer extends AbstractNodeRenderer
{
    public static final String INHERITED_PREFIX = "inh.";

    public InheritedNodeRenderer(CallTreeNode node, MethodTreeModel model)
    {
        super(node, model);
    }

    @Override
    public boolean isBelowThreshold()
    {
        ProfileSettings settings = getConfig();
        if (!settings.isPercentVisible())
        {
            return false;
        }

        // A zero total would divide by zero, and the root is never treated as below the threshold.
        if (getTotal() == 0 || getNode().isRoot())
        {
            return false;
        }

        // The own value is scaled by total value over total. For example, own 50, total value 200
        // and total 1000 give 10, which is below a threshold of 15, so the node is below the
        // threshold.
        return getOwnValue() * getTotalValue() / getTotal() < settings.getThreshold();
    }


    @Override
    public String getUnitSuffix()
    {
        // An empty suffix means the count is followed directly by the display unit.
        return "";
    }

    @Override
    public boolean isAlwaysVisible()
    {
        return true;
    }

    @Override
    protected void appendLeadText(StringBuilder b)
    {
        // appendIfVisible decides whether the standard lead text is added; the inherited part
        // below is checked independently.
        if (appendIfVisible(b))
        {
            super.appendLeadText(b);
        }

        ProfileSettings settings = getConfig();
        if (settings.showsInherited()
                && !isRootLevel()
                && getView().hasValues()
                && getNode().getValue() > 0)
        {
            // Produces "- inh. " followed by the total value, formatted like the node's own value.
            b.append("- ");
            b.append(INHERITED_PREFIX);
            b.append(" ");
            appendValue(settings, getTotalValue(), b);
        }
    }

    @Override
    protected boolean appendMovedInfo(StringBuilder b, MovedCounts counts)
    {
        boolean showRest = true;
        if (counts.getMovedTime() > 0)
        {
            ProfileSettings settings = getConfig();
            if (settings.showsValues())
            {
                if (!b.isEmpty())
                {
                    b.append("- ");
                }

                b.append("moved ");

                DataType dataType = getView().getDataType();
                // At root level the moved time is formatted with the settings scale cast to
                // ValueFormat; other nodes use appendDelta with the moved count.
                if (isRootLevel())
                {
                    ValueFormatter.appendFormatted(b, counts.getMovedTime(), dataType, (ValueFormat)settings.getScale());
                    b.append(' ');
                }
                else
                {
                    ValueFormatter.appendDelta(counts.getMovedTime(), counts.getMovedCount(), b, settings, dataType, getFormat());
                }

                if (getConfig().showsCallCount())
                {
                    if (!isInTimeMode())
                    {
                        b.append("- ");
                        appendCountWithLabel(b, null, counts.getMovedCount());
                    }
                }

                b.append(" ");

                // When nothing remains besides the moved data, false tells the caller not to show
                // the rest; otherwise a separator is added first.
                if (counts.getValue() == 0 && counts.getCount() == 0)
                {
                    showRest = false;
                }
                else
                {
                    b.append(" - ");
                }
            }
        }

        return showRest;
    }

    @Override
    protected String getCountLabel(CallTreeNode node)
    {
        // Returns "semantic" exactly when getCount returns the semantic count, so the label always
        // matches the number shown.
        if (node instanceof SemanticNode && ((SemanticNode)node).getSemanticCount() > 0)
        {
            return "semantic";
        }

        return null;
    }

    @Override
    protected int getCount(CallTreeNode node)
    {
        if (node instanceof SemanticNode)
        {
            int semanticCount = ((SemanticNode)node).getSemanticCount();
            if (semanticCount > 0)
            {
                return semanticCount;
            }
        }
        return node.getCount();
    }

    @Override
    protected void appendCallDetail(StringBuilder b)
    {
        // The count is skipped only for a MovedCounts node with positive moved time and zero value
        // and count, which appendMovedInfo already covered.
        if (!(getNode() instanceof MovedCounts)
                || !(((MovedCounts)getNode()).getMovedTime() > 0
                && ((MovedCounts)getNode()).getValue() == 0
                && ((MovedCounts)getNode()).getCount() == 0))
        {
            super.appendCallDetail(b);
        }
    }

    @Override
    protected boolean isInlineAllowed()
    {
        return true;
    }
}
