/*
 * Icon for a payload tree node. It draws a base or custom icon, then an async marker for deferred
 * payloads, then a size bar when the view settings ask for percentage bars. Width, painting and
 * file export follow the same parts, and the bar length comes from the node's percentage. The
 * context supplies the view settings. setNode must be called before any width, paint, export or
 * collect call, because each of them reads the node.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.ui.base.tree.TreeIcons;
import com.zendeno.frontend.tree.legend.SelectableIcon;
import com.zendeno.view.settings.ScaledViewSettings;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class PayloadIcon extends SizeBarIcon implements SelectableIcon
{
    public static final Icon baseIcon = TreeIcons.ANNOTATION_ICON;

    private static final Icon deferredIcon = NodeIcons.asyncIcon;

    private CallTreeContext state;
    private PayloadTreeNode node;
    private Icon customIcon;

    public PayloadIcon(CallTreeContext state)
    {
        this.state = state;
    }

    public void setCustomIcon(Icon customIcon)
    {
        this.customIcon = customIcon;
    }

    @Override
    public int getValue()
    {
        // Maps the percentage onto 0 to 50 and truncates: for example, 37.5 percent gives 18.75,
        // which becomes 18.
        return (int) (50.0F * node.getPercentage() / 100.0F);
    }

    @Override
    protected int getAllocatedWidth(int max)
    {
        // The bar length is its own value, not a share of max, so max is ignored.
        return getValue();
    }

    public void setNode(PayloadTreeNode node)
    {
        this.node = node;
    }

    @Override
    public int getIconWidth()
    {
        int width = getCurrentIcon().getIconWidth();
        if (hasMeasurement())
        {
            // The extra 2 is the gap that paintIcon leaves before the bar.
            width += super.getIconWidth() + 2;
        }
        if (node.getPayloadInfo().isDeferred())
        {
            width += deferredIcon.getIconWidth();
        }
        return width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        getCurrentIcon().paintIcon(c, g, x, y);
        // x moves past each drawn part so that the next part starts right after it.
        x += getCurrentIcon().getIconWidth();
        if (node.getPayloadInfo().isDeferred())
        {
            deferredIcon.paintIcon(c, g, x, y);
            x += deferredIcon.getIconWidth();
        }
        if (hasMeasurement())
        {
            x += 2;
            super.paintIcon(c, g, x, y);
        }
    }

    @Override
    public void writeTo(PrintWriter pw, File file)
    {
        writeIconTo(getCurrentIcon(), pw, file);
        if (node.getPayloadInfo().isDeferred())
        {
            writeIconTo(deferredIcon, pw, file);
        }
        if (hasMeasurement())
        {
            super.writeTo(pw, file);
        }
    }

    private boolean hasMeasurement()
    {
        ScaledViewSettings viewSettings = state.getViewSettings();
        return viewSettings != null && viewSettings.isShowPercentageBar();
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode node, Set<Object> set)
    {
        // ALLOCATION_ICON is added whenever the value is positive, whether or not the bar is
        // shown; the parameter node shadows the field, so this.node is used below.
        set.add(TreeIcons.ANNOTATION_ICON);

        if (getValue() > 0)
        {
            set.add(ALLOCATION_ICON);
        }

        if (this.node.getPayloadInfo().isDeferred())
        {
            set.add(deferredIcon);
        }
    }

    private Icon getCurrentIcon()
    {
        // A custom icon, once set, replaces the annotation base icon.
        return customIcon != null ? customIcon : baseIcon;
    }
}
