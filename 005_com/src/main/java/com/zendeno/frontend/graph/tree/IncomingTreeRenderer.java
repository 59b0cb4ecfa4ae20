/*
 * Renders the cells of the incoming-reference tree and supplies the legend entries for them.
 * getTreeCellRendererComponent first sets one shared CompositeIcon as the leaf, open and closed
 * icon. It then hands text leaf nodes and instance nodes to two delegate renderers and leaves
 * every other value to the styled superclass, where customizeStyledLabel takes effect. For an
 * IncomingReferenceNode that method refills the composite with a state icon plus an optional root
 * or class icon. It builds a label from the node's styled result, a grey description and a
 * bracketed value. The label kept in labelText feeds getDisplayName, and the composite's icons
 * feed collectLegendKeys, so both reflect the most recently customized cell.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.DisplayNames;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledTreeRenderer;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.tree.legend.LegendAwareRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.RootLegendHelper;
import com.zendeno.frontend.heapwalker.tree.CutoffTreeCellRenderer;
import com.zendeno.frontend.heapwalker.tree.InstanceNodeView;
import com.zendeno.frontend.views.heapwalker.references.graph.nodes.InstanceNode;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class IncomingTreeRenderer extends StyledTreeRenderer implements DisplayNames.DisplayNameSource, LegendAwareRenderer
{
    /**
     * Help text for the reference-cycle legend entry, used with EQUIVALENT_ANCESTOR_ICON in
     * addNodeEntries.
     */
    public static final String REFERENCE_CYCLE_HINT =
                    HeapWalkerMessages.getHtml("legend.reference.cycles",
                                               "An ancestor node further up in the tree is the " +
                                               "<b>same object as this one</b>. This creates a " +
                                               "reference cycle. By following the same path further down, you " +
                                               "will reach an equivalent node again." +
                                               "<p>Reference cycles are better observed in the \"Graph\" view " +
                                               "of the heap walker.</p>");

    /**
     * State icons; customizeStyledLabel puts exactly one of these first in the composite for each
     * IncomingReferenceNode.
     */
    private static final Icon DEFAULT_INCOMING_ICON = DialogUtil.loadIcon("incoming_default_16.png");
    private static final Icon SINGLE_PATH_ICON = DialogUtil.loadIcon("incoming_single_path_16.png");
    private static final Icon EQUIVALENT_ANCESTOR_ICON = DialogUtil.loadIcon("incoming_equivalent_ancestor_16.png");
    private static final Icon LIST_ICON = DialogUtil.loadIcon("incoming_list_16.png");

    /**
     * Secondary icons, added after the state icon: ROOT_ICON for entries with detail, CLASS_ICON
     * for references whose target is a ClassObject.
     */
    private static final Icon ROOT_ICON = DialogUtil.loadIcon("root_16.png");
    private static final Icon CLASS_ICON = NodeIcons.classIcon;

    /**
     * heapWalker supplies the description and value text appended to labels; selectable decides
     * whether the grey description is appended at all.
     */
    private DescriptionContext heapWalker;
    private Selectable selectable;

    /**
     * One CompositeIcon serves as leaf, open and closed icon. Its list is cleared and refilled per
     * reference cell, so it shows only the icons of the cell just customized. It starts with
     * DEFAULT_INCOMING_ICON so it is not empty before the first cell.
     */
    private CompositeIcon iconHolder;
    /**
     * When true, LIST_ICON wins over the marked, selected and default icons.
     */
    private boolean listMode = false;
    private CutoffTreeCellRenderer classNodeRenderer;
    private ObjectCellRenderer referenceNodeRenderer;
    /**
     * Styled text of the last reference node customized. It is reset to null on every render, so
     * getDisplayName falls back to getText for other nodes.
     */
    private String labelText;

    public IncomingTreeRenderer(DescriptionContext heapWalker, Selectable selectable)
    {
        this.heapWalker = heapWalker;
        this.selectable = selectable;
        iconHolder = new CompositeIcon();
        iconHolder.getIcons().add(DEFAULT_INCOMING_ICON);

        classNodeRenderer = new CutoffTreeCellRenderer();
        referenceNodeRenderer = new ObjectCellRenderer(heapWalker, selectable);

        // Whenever this renderer is placed in a new parent container, the class-node delegate is
        // added to that same container, so the component it returns shares this renderer's parent.
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
                event.getChangedParent().add(classNodeRenderer);
        });

    }

    @Override
    public String getDisplayName()
    {
        // Strips the style markup, so a label built with the grey description yields plain text
        // without the {…:f:(128,128,128)} wrapper.
        return labelText != null ? StyledLabelUtil.stripStyles(labelText) : getText();
    }

    public void setListMode(boolean listMode)
    {
        this.listMode = listMode;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean selected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus)
    {
        // The same composite object is set every time; only its icon list changes, inside
        // customizeStyledLabel.
        setLeafIcon(iconHolder);
        setOpenIcon(iconHolder);
        setClosedIcon(iconHolder);

        // Cleared before dispatch, so a cell handled by a delegate or the superclass never reports
        // a previous reference node's text.
        labelText = null;

        // TextLeafNode values go to the cutoff renderer and InstanceNode values to
        // ObjectCellRenderer; their components are returned in place of this one.
        if(value instanceof TextLeafNode)
            return classNodeRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        else if(value instanceof InstanceNode)
            return referenceNodeRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        List<Icon> list = iconHolder.getIcons();
        list.clear();

        if(value instanceof IncomingReferenceNode)
        {
            IncomingReferenceNode node = (IncomingReferenceNode) value;
            // Precedence is list mode, then marked (a cycle back to an ancestor), then selected
            // (on a found GC-root path), then default. For example, a node both marked and
            // selected, outside list mode, gets EQUIVALENT_ANCESTOR_ICON.
            if(listMode)
                list.add(LIST_ICON);
            else if(node.isMarked())
                list.add(EQUIVALENT_ANCESTOR_ICON);
            else if(node.isSelected())
                list.add(SINGLE_PATH_ICON);
            else
                list.add(DEFAULT_INCOMING_ICON);

            HeapEntry entry = node.getReferenceInfo();
            HeapItem item = entry.getTarget();

            StringBuilder builder = new StringBuilder();
            builder.append(node.getResult().getStyledText());
            // At most one secondary icon. A detail entry shows the root icon even if its target is
            // a class object.
            if(entry.hasDetail())
                list.add(ROOT_ICON);
            else if(item instanceof ClassObject)
                list.add(CLASS_ICON);

            // The description is added only for entries with a target and no detail, and only
            // while the selectable allows it. It is wrapped in style markup with an RGB foreground
            // of 128,128,128, i.e. mid grey.
            if(item != null && !entry.hasDetail() && selectable.isSelectable())
            {
                builder.append(" {");
                builder.append(heapWalker.getDescription(item));
                builder.append(":f:(128,128,128)}");
            }

            if(item != null)
            {
                // The value text is escaped, so characters in the value are not read as style
                // markup; a null value text adds no brackets.
                String valueStr = heapWalker.getValueText(item);
                if(valueStr != null)
                {
                    builder.append(" [");
                    builder.append(StyledLabelUtil.escape(valueStr));
                    builder.append("]");
                }
            }

            // The renderer is reused across cells, so style ranges from the previous cell are
            // dropped before the new text is applied.
            clearStyleRanges();
            labelText = builder.toString();
            // labelText keeps the unwrapped string; only the applied text is wrapped to width.
            StyledLabelUtil.applyStyledText(this, StyledLabelUtil.wrapToWidth(labelText), node);
        }
        else
        {
            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    @Override
    public void addNodeEntries(LegendSection builder)
    {
        // Index 0 selects the "object" wording and 1 the "class" wording of the expand hint.
        InstanceNodeView.addLegendEntries(builder, expandHintText(0), expandHintText(1));

        builder.addEntry(LegendEntry.ofIcon(DEFAULT_INCOMING_ICON, HeapWalkerMessages.getString("legend.incoming.reference"),
                                HeapWalkerMessages.getHtml("legend.incoming.reference", "A node with this icon has a reference to the parent node.")));
        builder.addEntry(LegendEntry.ofIcon(EQUIVALENT_ANCESTOR_ICON, HeapWalkerMessages.getString("legend.reference.cycle"), REFERENCE_CYCLE_HINT));
        builder.addEntry(LegendEntry.ofIcon(SINGLE_PATH_ICON, HeapWalkerMessages.getString("legend.incoming.reference.in.path.to.gc.root"),
                                HeapWalkerMessages.getHtml("legend.incoming.reference.in.path.to.gc.root",
                                                           "When you use the \"Show path to GC root\" action in the incoming reference view, one or more paths to a GC root " +
                                                           "will be found and expanded. The nodes that are expanded by that operation are shown with this icon." +
                                                           "<p>No other references on the same level are shown. To show the other references, right-click this node and choose " +
                                                           "\"Show all incoming references\" from the context menu.</p>")));
        // Uses the same icon object as CLASS_ICON, so it matches the icon collected from rendered
        // class references.
        builder.addEntry(LegendEntry.ofIcon(NodeIcons.classIcon, HeapWalkerMessages.getString("legend.class.reference"),
                                 HeapWalkerMessages.getHtml("legend.class.reference",
                                                            "If a reference comes from a class object, such as from a static field or from the constant pool of a class, this icon is shown next to the incoming reference icon." +
                                                            "<p>Unless you have disposable class loaders, this is usually the end point that is of interest to you when analyzing chains of incoming references.</p>")));
        builder.addEntry(LegendEntry.ofIcon(ROOT_ICON, HeapWalkerMessages.getString("legend.gc.root"), RootLegendHelper.LEGEND_GC_ROOT_COMMON));
    }

    /**
     * Formats a choice pattern: 0 produces "…towards this object." and 1 produces "…towards this
     * class."
     */
    private String expandHintText(int descriptionIndex)
    {
        return HeapWalkerMessages.buildHtml("legend.expand.incoming.reference",
                                            "When you expand the node, you can follow " +
                                            "<b>incoming reference chains</b> towards this " +
                                            "{0,choice,0#object|1#class}.")
          .format(descriptionIndex);
    }

    /**
     * This renderer contributes no column or marker legend entries.
     */
    @Override
    public void addColumnEntries(LegendSection builder)
    {
    }

    @Override
    public void addMarkerEntries(LegendSection builder)
    {
    }

    @Override
    public void addRootEntries(LegendSection builder)
    {
        RootLegendHelper.addRootLegendEntries(builder, false);
    }

    /**
     * The node argument is not read. Keys come from the icons left by the most recent render and
     * from the current text, so the relevant node has to be rendered just before this call.
     */
    @Override
    public void collectLegendKeys(DefaultMutableTreeNode node, Set<Object> set)
    {
        set.addAll(iconHolder.getIcons());
        RootLegendHelper.collectMatchingEntries(getText(), set);
    }
}
