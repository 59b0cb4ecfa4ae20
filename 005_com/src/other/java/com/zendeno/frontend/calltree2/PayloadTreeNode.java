/*
 * Tree node for one probe payload. It reads time, event count and description from the payload
 * info and builds a label of percentage, time and count according to the owning view's settings.
 * The percentage is taken against the tree root or, when the settings ask for it, the nearest
 * parent payload or call tree node, skipping a group node. Time is read for the view's thread
 * status, which defaults to running. A refresh drops the cached text and tells the tree model so
 * that the row is redrawn.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.ui.base.calltree.GroupNode;
import com.zendeno.frontend.calltree.legend.CostItem;
import com.zendeno.frontend.calltree.legend.Refreshable;
import com.zendeno.frontend.callstack.nodes.ViewStatusProvider;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.display.units.PercentageBase;
import com.zendeno.display.units.TimeScale;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

public class PayloadTreeNode extends CostItem implements Refreshable, ThreadTreeItem
{
    private BasePayloadInfo payloadInfo;
    private ThreadTreeModel owner;

    public PayloadTreeNode(ThreadTreeModel owner, BasePayloadInfo payloadInfo)
    {
        this.owner = owner;
        this.payloadInfo = payloadInfo;
    }

    @Override
    public boolean isLeaf2()
    {
        return false;
    }

    @Override
    public String getLabel()
    {
        return getDescription();
    }

    public BasePayloadInfo getPayloadInfo()
    {
        return payloadInfo;
    }

    @Override
    public void refresh()
    {
        // The model is told only when text had already been built, so nodes that were never
        // rendered fire no change.
        boolean hadText = cachedText != null;
        cachedText = null;
        if (hadText)
        {
            owner.nodeChanged(this);
        }
    }

    @Override
    public long getTime()
    {
        CallTreeScope scope = getPayloadState();
        return payloadInfo.getTime(scope.getCode());
    }

    @Override
    public int getCount()
    {
        return payloadInfo.getCount();
    }

    @Override
    public String getDescription()
    {
        return payloadInfo.getDescription();
    }

    @Override
    protected String styleText(String s)
    {
        return owner.getOwner().styleNodeText(s, this);
    }

    @Override
    protected void appendHead(StringBuilder buf)
    {
        // The head reads like 30.8% followed by "- ", then the time with its average; each part is
        // optional.
        if (!owner.getOwner().isPercentHidden())
        {
            buf.append(getPercentText()).append("% ");
        }

        TimeViewSettings settings = getTreeData();
        if (settings.isShowTime() && owner.getOwner().isTimeBased())
        {
            // The dash goes in only when percent text came first.
            if (buf.length() > 0)
            {
                buf.append("- ");
            }
            ValueFormatter.appendTimeWithAverage(getTime(), getCount(), buf, settings,
                    (TimeScale) settings.getTimeScale());
        }
    }

    @Override
    protected void appendTail(StringBuilder buf)
    {
        if (getTreeData().isShowInvocationCount())
        {
            // The count is preceded by a dash only if the buffer already holds text, and is
            // followed by " evt. ".
            if (buf.length() > 0)
            {
                buf.append("- ");
            }
            buf.append(NumberFormatter.formatLong(getCount())).append(" evt. ");
        }
    }

    private TimeViewSettings getTreeData()
    {
        return (TimeViewSettings) owner.getOwner().getViewSettings();
    }

    private CallTreeScope getPayloadState()
    {
        // The owner must be a ViewStatusProvider; a null status falls back to RUNNING.
        CallTreeScope scope = ((ViewStatusProvider) owner.getOwner()).getThreadStatus();
        if (scope != null)
        {
            return scope;
        }
        else
        {
            return CallTreeScope.RUNNING;
        }
    }

    public float getPercentage()
    {
        long total;
        ScaledViewSettings viewSettings = getTreeData();
        // Null settings, or any base other than PARENT, measure against the root's total.
        if (viewSettings != null && viewSettings.getPercentageBase() == PercentageBase.PARENT)
        {
            MutableTreeNode parent = this.parent;
            // A group node between this node and its parent is skipped, so the share is taken of
            // the parent above it.
            if (parent instanceof GroupNode)
            {
                parent = (MutableTreeNode) parent.getParent();
            }
            if (parent instanceof PayloadTreeNode)
            {
                total = ((PayloadTreeNode) parent).getMeasuredValue();
            }
            else if (parent instanceof CallTreeNode)
            {
                total = ((CallTreeNode) parent).getTotalValue();
            }
            else
            {
                // Any other parent gives a zero base, which the check below turns into 100
                // percent.
                total = 0;
            }
        }
        else
        {
            total = ((CallTreeNode) owner.getRoot()).getTotalValue();
        }

        long value = getMeasuredValue();
        float percentage = 100;
        if (total != 0 && total != value)        // a zero base or one equal to the own value counts as 100 percent
        {
            // Rounds to one decimal: a value of 37 over a total of 120 gives 1000*37/120 = 308.33,
            // rounded to 308, so 30.8. The cap keeps a value above its total at 100.
            percentage = 1f * Math.round(1000f * value / total) / 10;
            percentage = Math.min(100, percentage);
        }
        return percentage;
    }

    private long getMeasuredValue()
    {
        // Time-based views measure time; all other views measure the event count.
        return owner.getOwner().isTimeBased() ? getTime() : getCount();
    }

    private String getPercentText()
    {
        // The decimal point is replaced by the formatter's separator, so 30.8 is shown with that
        // separator.
        return String.valueOf(getPercentage()).replace('.', NumberFormatter.DECIMAL_SEPARATOR);
    }

    @Override
    protected void putProperties(Map<String, String> properties)
    {
        super.putProperties(properties);

        // The percent property follows the same hiding rule as the label; deferred is added only
        // for deferred payloads.
        if (!owner.getOwner().isPercentHidden())
        {
            properties.put("percent", getPercentText());
        }

        if (payloadInfo.isDeferred())
        {
            properties.put("deferred", "true");
        }
    }
}
