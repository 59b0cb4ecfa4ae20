/*
 * Base renderer for reference tree rows: subclasses fill a fixed-size array of row labels, which
 * is passed to the multi-row label renderer as the cell value. Each row is rendered in three
 * steps: the count icon gets the subclass's size and the view's percentage base, buildRows fills
 * the labels, and the superclass paints them. Shared helpers build count, percentage and name text
 * in the label renderer's style markup. Legend callbacks add the view's entries when a section is
 * added, and the class-recursive entry when one is selected in class mode.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.CompoundIcon;
import com.welneria.framework.gui.MultiLabel;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.TreeLegendListener;

import java.awt.Component;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class ReferenceNodeRenderer extends MultiLabel.TreeRenderer implements TreeLegendListener
{
    protected static final Icon recursiveReferenceIcon = IconLoader.loadIcon("class_recursive_reference_16.png");
    protected static final Icon singleOutgoingIcon = IconLoader.loadIcon("outgoing_single_16.png");

    protected static final Icon outgoingIcon = IconLoader.loadIcon("outgoing_default_16.png");
    protected static final Icon cumulatedIncomingIcon = IconLoader.loadIcon("incoming_cumulated_16.png");
    protected static final Icon incomingIcon = IconLoader.loadIcon("incoming_default_16.png");

    protected static final Icon rootIcon = IconLoader.loadIcon("root_node_16.png");

    /**
     * Source of the aggregation mode, the percentage base and the session lookups used for names.
     */
    private ReferencesView view;
    /**
     * One icon object shared by every row that this renderer paints, updated just before each row
     * is rendered.
     */
    private PercentageIcon countIcon = new PercentageIcon();
    /**
     * One text slot per row of the multi-row label; storeLabel writes them and
     * getTreeCellRendererComponent passes the whole array on.
     */
    private String[] labels;

    /**
     * The row count given here sizes both the superclass and the label array, so storeLabel row
     * indexes must stay below it.
     */
    protected ReferenceNodeRenderer(ReferencesView view, int i)
    {
        super(i);
        this.view = view;
        labels = new String[i];
        // Every row starts with the count icon, unless a subclass returns a different default.
        setAllIcons(getDefaultIcon());
    }

    /**
     * Fills the label slots for the node, usually through storeLabel.
     */
    protected abstract void buildRows(ReferenceNode node);

    /**
     * The number the count icon shows for the node.
     */
    protected abstract long getSize(ReferenceNode node);

    protected Icon getDefaultIcon()
    {
        return countIcon;
    }

    protected ReferencesView getView()
    {
        return view;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // For the root, which holds no group, the icon and labels are left unchanged and the
        // superclass gets the previous array contents.
        if (value instanceof ReferenceNode)
        {
            ReferenceNode referenceNode = (ReferenceNode) value;
            if (referenceNode.getObject() != null)
            {
                countIcon.setValue(getSize(referenceNode));
                // The same base as in appendPercentage, so the icon and the text agree.
                countIcon.setTotalSize(view.measureNode(referenceNode));
                buildRows(referenceNode);
            }
        }
        // The label array, not the node, is passed on as the value.
        return super.getTreeCellRendererComponent(tree, labels, selected, expanded, leaf, row, hasFocus);
    }

    protected void setAllIcons(Icon icon)
    {
        setFirstIcon(icon);
        setSecondIcon(icon);
        setThirdIcon(icon);
    }

    protected void appendAggregateCount(long count, ReferenceNode referenceNode, StringBuilder text)
    {
        if (referenceNode.isAggregated())
        {
            text.append(FrontendApplication.formatNumber(count));
            appendInstances(count, text);
            text.append(" of");
        }
    }

    protected void appendPercentage(long count, ReferenceNode referenceNode, StringBuilder text)
    {
        long singleValue = view.measureNode(referenceNode);
        if (singleValue > 0)
        {
            text.append(' ');
            text.append(100 * count / singleValue);
            text.append("% - ");
        }
        appendCount(count, text);
    }

    protected void appendCount(long count, StringBuilder text)
    {
        appendCountText(count, "", text);
    }

    protected void appendCountText(long count, String referenced, StringBuilder text)
    {
        appendCountWith(count, referenced, ReferenceNodeRenderer::appendInstances, text);
    }

    /**
     * Writes the formatted count, then a space and the extra word only when that word is not
     * empty, then the appender's noun; for count 1 with an empty word the result is the formatted
     * 1 followed by " instance".
     */
    protected void appendCountWith(long count, String referenced, TextAppender textAppender, StringBuilder text)
    {
        text.append(FrontendApplication.formatNumber(count));
        if (referenced.length() > 0)
            text.append(' ');
        text.append(referenced);
        textAppender.append(count, text);
    }

    /**
     * Singular only for exactly 1; 0 and every other count use the plural.
     */
    public static void appendInstances(long count, StringBuilder text)
    {
        text.append(' ');
        text.append(count == 1 ? "instance" : "instances");
    }

    public static void appendReferenceHolders(long count, StringBuilder text)
    {
        text.append(' ');
        text.append(count == 1 ? "reference holder" : "reference holders");
    }

    protected void appendLabel(ReferenceNode referenceNode, StringBuilder text)
    {
        // Keeps a space between the label and any count text already written.
        if (text.length() > 0)
            text.append(' ');
        AggregateMode aggregation = view.getAggregation();
        switch (aggregation)
        {
            case CLASSES:
            {
                boolean isClass = referenceNode.isAggregatedClass();
                boolean isAggregated = referenceNode.isAggregated();
                if (isClass || isAggregated)
                {
                    if (isClass)
                        text.append("class ");
                    text.append("{");
                    // The name is escaped so that its characters cannot be read as style markup by
                    // the label.
                    text.append(StyledLabelUtil.escape(ReferenceType.classNameOf(referenceNode.getObject().getClassId(), getNameStyleSet())));
                    text.append(":bold}");
                } else
                    appendName(referenceNode, text);
            }
            break;
            case FIELD:
            {
                appendName(referenceNode, text);
            }
            break;
            // Only the CLASSES and FIELD modes have a label layout.
            default:
                throw new IllegalStateException(aggregation.toString());
        }
    }

    @Override
    public void onSectionRemoved(LegendSection legendSection)
    {
    }

    @Override
    public void onSectionSelected(LegendSection legendSection)
    {
        if (view.getAggregation() == AggregateMode.CLASSES)
            legendSection.addEntry(LegendEntry.ofIcon(recursiveReferenceIcon, "Additional instances from class-recursive references",
                    "Further references within the same class extend the set of objects in the parent node to a larger set of " +
                            "objects. This may only concern a fraction of the objects in the parent node. All subsequent references are grouped " +
                            "below this node even if there is no additional reference level for a subset of objects."));
    }

    @Override
    public void onSectionUpdated(LegendSection legendSection)
    {
    }

    @Override
    public void onSectionAdded(LegendSection legendSection)
    {
        // The view adds its entries for the count column.
        getView().addLegendEntries(legendSection);
    }

    @Override
    public void highlightNodes(DefaultMutableTreeNode defaultMutableTreeNode, Set<Object> objects)
    {
        // Highlighting is handled by the shared count icon.
        countIcon.highlightNodes(defaultMutableTreeNode, objects);
    }

    /**
     * Gets the class lookup used to render class names, reached through the session frame's main
     * panel.
     */
    private ClassLookup<ClassData> getNameStyleSet()
    {
        SessionFrame sessionFrame = (SessionFrame) view.getSessionFrame();
        SessionView sessionView = sessionFrame.getMainPanel();
        return sessionView.getClasses();
    }

    private void appendName(ReferenceNode referenceNode, StringBuilder text)
    {
        SessionFrame sessionFrame = (SessionFrame) view.getSessionFrame();
        SessionView sessionView = sessionFrame.getMainPanel();
        ClassLookup<ClassData> classes = sessionView.getClasses();
        text.append(referenceNode.getObject().getNameWithStyle(classes, sessionView.getObjects(), sessionView.getSettingsCache()).getStyledText());
    }

    protected void storeLabel(int row, ReferenceNode referenceNode, NodeTextProcessor nodeTextProcessor, boolean first, boolean last)
    {
        StringBuilder text = new StringBuilder();
        if (first)
            text.append(' ');
        nodeTextProcessor.process(referenceNode, text);
        if (last)
            text.append(' ');
        labels[row] = text.toString();
    }

    protected void fillList(CompoundIcon modifiableList, ReferenceNode referenceNode, IconListProcessor nodeTextProcessor)
    {
        List<Icon> list = modifiableList.getIcons();
        list.clear();
        nodeTextProcessor.process(referenceNode, list);
        modifiableList.setIcons(list);
    }

    protected void describeIncoming(LegendSection legendSection)
    {
        legendSection.addEntry(LegendEntry.ofIcon(incomingIcon, "Incoming references",
                "The objects described on the right side of the arrow reference the instances in the parent node. The instance " +
                        "count to the left of this icon shows the fraction of the top-level objects that are referenced in this way."));
    }

    protected void describeOutgoing(LegendSection legendSection)
    {
        legendSection.addEntry(LegendEntry.ofIcon(outgoingIcon, "Outgoing references",
                "To the left of this arrow you see the <b>reference holders</b>, to the right you see <b>referenced objects</b>. " +
                        "The count of the reference holders is a fraction of the referenced objects count in the parent node.<p>" +
                        "A reference chain of multiple instances of the same class " +
                        "may be collapsed into a single reference node.</p>"));
    }

    /**
     * Adds the noun after a count, such as "instances" or "reference holders".
     */
    protected interface TextAppender
    {
        void append(long count, StringBuilder text);
    }

    /**
     * Writes one row's text for a node; storeLabel calls it.
     */
    protected interface NodeTextProcessor
    {
        void process(ReferenceNode referenceNode, StringBuilder text);
    }

    /**
     * Supplies the icons for one compound icon slot; fillList calls it.
     */
    protected interface IconListProcessor
    {
        void process(ReferenceNode referenceNode, List<Icon> iconList);
    }
}
