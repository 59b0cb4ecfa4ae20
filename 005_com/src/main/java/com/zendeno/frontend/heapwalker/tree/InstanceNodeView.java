/*
 * Supplies the icons, legend entries and row values for object nodes in an object-set tree. The
 * icon depends only on whether the heap item is a class object. Each object row gets two values:
 * the item itself and its retained size, or -1 when the session has no retained sizes. A static
 * helper adds three legend entries: one for top-level instances, one for class objects and one for
 * the cutoff node. Each renderer holds the ObjectSetTreeView that created it and asks that view's
 * session whether retained sizes exist.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.renderer.RendererContext;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree.legend.BaseTreeRenderer;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.util.ArrayList;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renderer support for trees displaying objects. Provides the legend entries and the icons for object nodes.
 */
public class InstanceNodeView extends BaseTreeRenderer
{

    /**
     * Icon for every heap item that is not a class object; other classes reach it only through
     * iconFor.
     */
    private static final Icon objectIcon = DialogUtil.loadIcon("object_16.png");
    /**
     * Public, unlike objectIcon, so code outside this class can show the class-object icon
     * directly.
     */
    public static final Icon classObjectIcon = DialogUtil.loadIcon("class_object_16.png");

    /**
     * The caller's nodeText is appended after a double line break to the instance entry's
     * description, and statsText to the class-object entry's. The cutoff entry takes no caller
     * text.
     */
    public static void addLegendEntries(LegendSection builder, String nodeText, String statsText)
    {
        builder.addEntry(LegendEntry.ofIcon(objectIcon, HeapWalkerMessages.getString("legend.instance.in.object.set"),
                                HeapWalkerMessages.getHtml("legend.instance.in.object.set",
                                                           "This node only occurs at the top-level and represents an instance in the current object set.") + SwingUtils.doubleLineBreak() + nodeText));
        builder.addEntry(LegendEntry.ofIcon(classObjectIcon, HeapWalkerMessages.getString("legend.class.object.in.object.set"),
                                HeapWalkerMessages.getHtml("legend.class.object.in.object.set",
                                                           "This node only occurs at the top-level and represents an instance of type <tt>java.lang.Class</tt> that is part of the current object set.") + SwingUtils.doubleLineBreak() + statsText));
        // Only the cutoff entry gets an explicit priority of 10; the other two keep whatever
        // LegendEntry uses by default.
        builder.addEntry(LegendEntry.ofIcon(CutoffTreeCellRenderer.icon, HeapWalkerMessages.getString("legend.cutoff.node"),
                                HeapWalkerMessages.getHtml("legend.cutoff.node",
                                                           "In order to keep the UI responsive, ZendeNo only shows a small number of top-level objects.<p>Clicking on the hyperlink in the node will add more top-level objects. The block size of the number of added instances can be configured in the view settings.</p>"))
                .withPriority(10));
    }

    /**
     * Only HeapObjectType.CLASS maps to classObjectIcon; every other type gets objectIcon. The
     * item's type is read without a null check, so object must be non-null.
     */
    public static Icon iconFor(HeapItem object)
    {
        if (object.getType() == HeapObjectType.CLASS)
        {
            return classObjectIcon;
        }
        else
        {
            return objectIcon;
        }
    }

    /**
     * Used to reach the session when filling row values.
     */
    private ObjectSetTreeView view;

    public InstanceNodeView(ObjectSetTreeView view, RendererContext holder, TreeCellRenderer renderer)
    {
        super(holder, renderer);
        this.view = view;
    }

    protected ObjectSetTreeView getView()
    {
        return view;
    }

    @Override
    protected void collectChildren(Object node, JTree tree, ArrayList<Object> children)
    {
        // Nodes that are not ObjectTreeNode add nothing, so the children list comes back unchanged
        // for them.
        if (node instanceof ObjectTreeNode)
        {
            addInstanceValues(((ObjectTreeNode) node).getObject(), children);
        }
    }

    /**
     * Always appends exactly two values, so the size column always has an entry. When the session
     * has no retained sizes, -1 is stored instead of the instance's retained size.
     */
    protected void addInstanceValues(HeapItem instance, ArrayList<Object> values)
    {
        values.add(instance);
        if (view.getSession().hasRetainedSizes())
        {
            values.add(Long.valueOf(instance.getRetainedSize()));
        }
        else {values.add(Long.valueOf(-1));}
    }

    @Override
    protected Icon getIconFor(Object value)
    {
        // Non-object nodes return null, which leaves the icon choice to whatever the base renderer
        // does with null.
        if (value instanceof ObjectTreeNode)
        {
            return iconFor(((ObjectTreeNode) value).getObject());
        }
        return null;
    }

    @Override
    public void collectNodes(DefaultMutableTreeNode node, Set<Object> icons)
    {
        // After the base collects the icons in use, the bar swatch icon is swapped for
        // SizeBarIcon.NEGATIVE_ICON. Set.remove returns true only if the swatch was present, so
        // the negative icon is added only in that case.
        super.collectNodes(node, icons);
        if (icons.remove(BarCellRenderer.SWATCH_ICON))
        {
            icons.add(SizeBarIcon.NEGATIVE_ICON);
        }
    }

}
