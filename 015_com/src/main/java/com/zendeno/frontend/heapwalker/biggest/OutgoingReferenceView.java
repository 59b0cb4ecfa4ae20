/*
 * Cell renderer for the biggest-objects dominator tree. For each node it draws a size bar, a
 * retained-size label with a percentage, and the entry text, all shaped by the session's grouping
 * options. configure runs once per node: it shows or hides the percent and retained columns, sets
 * the size-bar icon, fills the top column text, and then lets the superclass finish. Class
 * grouping ("cumulated") switches the entry text to class or instance-count wording and drops
 * reference icons. Class-loader grouping changes the icons of nodes whose parent is a
 * ReferenceTreeNode. The help methods feed the legend with icons, size bars, levels and the
 * transitive tag.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.cells.CellLabel;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.options.ThreadDumpSettings;
import com.zendeno.settings.option.DominatorSizeMode;
import com.zendeno.core.heap.ClassGroupEntry;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ui.components.SizeFormatter;
import com.zendeno.frontend.ui.components.legend.SizeBarIcons;
import com.zendeno.frontend.ui.components.legend.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.ui.components.units.TreeScope;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceNodeRenderer;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceTreeNode;
import com.zendeno.frontend.heapwalker.ui.tree.references.AbstractNodeRenderer;
import com.zendeno.frontend.heapwalker.ui.tree.references.AbstractOutgoingNode;
import com.zendeno.frontend.heapwalker.ui.tree.references.OutgoingReferenceNode;
import com.zendeno.frontend.views.heapwalker.trees.references.outgoing.RendererOptions;

import java.text.DecimalFormat;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class OutgoingReferenceView extends AbstractNodeRenderer {
    /**
     * Shared one-decimal percent format, also used by PercentageFooter; 12.34 becomes "12.3" and 7
     * becomes "7.0".
     */
    public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.0");

    private static final Icon CUMULATED_ICON = DialogUtil.loadIcon("outgoing_cumulated_dominant_16.png");
    private static final String TRANSITIVE_KEY = "transitive";

    /**
     * Four column labels. The top column holds the retained-size text, the direct-size column also
     * serves as the percent column, and the retained and cumulated columns follow it.
     */
    private static final int COLUMN_COUNT = 4;
    private static final int TOP_COLUMN = 0;
    private static final int DIRECT_SIZE_COLUMN = 1;
    private static final int RETAINED_COLUMN = 2;
    private static final int CUMULATED_COLUMN = 3;

    /**
     * One SizeFraction is retargeted for every configured node, so it always reflects the node
     * configured most recently.
     */
    private SizeFraction sizeCounter;
    private BiggestObjectsPanel owner;

    public OutgoingReferenceView(BiggestObjectsPanel owner, RendererOptions options) {
        super(owner.getTreeComponent(), options, COLUMN_COUNT);
        this.owner = owner;

        // The same instance is added as a component, installed as the size bar and registered for
        // help, so updateSizeLabel changes show up in all three roles.
        sizeCounter = new SizeFraction();
        addComponent(sizeCounter);
        setSizeBar(sizeCounter);

        addHelpContributor(sizeCounter);
    }

    @Override
    protected int percentColumn() {
        return DIRECT_SIZE_COLUMN;
    }

    @Override
    protected int retainedColumn() {
        return RETAINED_COLUMN;
    }

    @Override
    protected int cumulatedColumn() {
        return CUMULATED_COLUMN;
    }

    @Override
    protected void configure(AbstractOutgoingNode node) {
        CellLabel[] columns = getColumnLabels();
        // Visibility is set on every call in both directions, so a column hidden for one node
        // becomes visible again for the next.
        boolean showPercent = showPercent(node);
        columns[percentColumn()].setVisible(showPercent);
        columns[retainedColumn()].setVisible(showPercent);

        sizeCounter.setIcon(selectIcon(node));
        updateSizeLabel(node);

        super.configure(node);
    }

    /**
     * Percent columns show only when class grouping is off and isChildOfRoot is false.
     */
    private boolean showPercent(AbstractOutgoingNode node) {
        return !isCumulated() && !isChildOfRoot(node);
    }

    /**
     * Looks only at the parent's type; DominatorTreeNode is itself a ReferenceTreeNode, so under
     * class-loader grouping any node with such a parent passes.
     */
    private boolean isChildOfRoot(AbstractOutgoingNode node) {
        return isClassLoaderGrouped()
                && node.getParent() instanceof ReferenceTreeNode;
    }

    @Override
    protected Icon getReferenceIcon(AbstractOutgoingNode node) {
        // Hides the reference icon in exactly the cases where the percent columns are hidden.
        if (!showPercent(node)) return null;
        return super.getReferenceIcon(node);
    }

    /**
     * isChildOfRoot already requires class-loader grouping, so in that branch the entry icon is
     * used whenever class grouping is off. With class grouping on, such a child gets the
     * class-group icon and any other node the cumulated icon. With no grouping the result is null.
     */
    private Icon selectIcon(AbstractOutgoingNode node) {
        if (isChildOfRoot(node)) {
            if (isCumulated()) return GroupedTreeView.CLASS_GROUP_ICON;
            else if (isClassLoaderGrouped()) return ReferenceNodeRenderer.getEntryIcon(node.getEntry());
        } else if (isCumulated()) {
            return CUMULATED_ICON;
        }
        return null;
    }

    @Override
    protected void appendText(HeapEntry object, StringBuilder buffer) {
        // Under class grouping, a group entry is prefixed with "class " or with a count phrase
        // before its display string. For example, a count of 1 gives "1 instance of " and a count
        // of 3 gives "3 instances of ". Non-group entries get only the display string.
        if (isCumulated()) {
            if (object instanceof ClassGroupEntry) {
                ClassGroupEntry classObject = (ClassGroupEntry) object;
                if (classObject.isClass()) {
                    buffer.append("class ");
                } else {
                    int instanceCount = classObject.getInstanceCount();
                    buffer.append(instanceCount);
                    buffer.append(" ");
                    buffer.append(instanceCount == 1 ? "instance" : "instances");
                    buffer.append(" of ");
                }
            }
            buffer.append(object.toDisplayString(true));
        } else {
            super.appendText(object, buffer);
        }
    }

    /**
     * Fills the top column with the retained size and its share of a reference total, and points
     * the size bar at the entry. When sizes are disabled or the node has no size info, both are
     * cleared instead.
     */
    private void updateSizeLabel(AbstractOutgoingNode node) {
        HeapEntry obj = node.getEntry();
        ThreadDumpSettings options = getSizeOptions();
        if (options.isSizeDisplayEnabled() && node.hasSizeInfo()) {
            long top;
            // In TOP_LEVEL_OBJECT mode the share is relative to the top-level object's retained
            // size, otherwise to the whole heap. For example, a retained size of 250 against 1000
            // gives " (25.0%)".
            if (options.getSizeMode() == DominatorSizeMode.TOP_LEVEL_OBJECT) {
                top = getTopLevelObject(node).getRetainedSize();
            } else {
                top = getTreeTable().getHeapInfo().getTotalHeapSize();
            }
            sizeCounter.setTarget(obj);
            sizeCounter.setTotal(top);
            StringBuilder tip = new StringBuilder();
            long size = obj.getRetainedSize();
            SizeFormatter.appendSize(tip, size, TreeScope.SIZE, options.isSizeInBytes());
            // A zero total skips the percentage entirely rather than dividing by zero; the text
            // always ends with a space.
            if (top > 0) {
                tip.append(" (");
                tip.append(PERCENT_FORMAT.format(100.0 * size / top));
                tip.append("%)");
            }
            tip.append(' ');
            getColumnTexts()[TOP_COLUMN] = tip.toString();
        } else {
            // A null target makes SizeFraction report zero width and zero total, so no bar is
            // drawn for this node.
            sizeCounter.setTarget((HeapEntry) null);
            getColumnTexts()[TOP_COLUMN] = "";
        }
    }

    private boolean isCumulated() {
        return getOptions().isGroupByClass();
    }

    private boolean isClassLoaderGrouped() {
        return getOptions().isGroupByClassLoader();
    }

    private GroupingOptions getOptions() {
        return owner.getSession().getGroupingOptions();
    }

    private HeapEntry getTopLevelObject(AbstractOutgoingNode node) {
        // Path index 0 is the root, so index 1 is the top-level ancestor. The node must be at
        // least one level below the root, and that ancestor must be a DominatorTreeNode.
        return ((DominatorTreeNode) node.getPath()[1]).getEntry();
    }

    private ThreadDumpSettings getSizeOptions() {
        // Settings are fetched from the global configuration on every call, so changed size
        // options take effect at the next configure.
        return ConfigManager.getInstance().getSettings().getThreadDumpSettings();
    }

    @Override
    protected boolean showsSizeBars() {
        return true;
    }

    /**
     * The legend lists the grouped-tree help first, then the two reference icons, then the
     * inherited entries.
     */
    @Override
    public void addIconHelp(HelpBuilder builder) {
        GroupedTreeView.addHelp(builder);
        builder.add(HelpText.forIcon(REFERENCE_ICON, "Dominant outgoing reference",
                "The parent node holds a dominant reference to the object in the node." +
                " If the reference were to be removed, all descendant nodes in the tree" +
                " would be eligible for garbage collection." +
                " The reference type is described before the icon."));
        builder.add(HelpText.forIcon(CUMULATED_ICON, "Dominant cumulated reference",
                "When class grouping is enabled, the parent node is a set of objects that" +
                        " hold dominant references to the objects in the node." +
                        " If these references were to be removed, all descendant nodes in the tree" +
                        " would be eligible for garbage collection."));
        super.addIconHelp(builder);
    }

    @Override
    public void addSizeBarHelp(HelpBuilder builder) {
        builder.add(HelpText.forIcon(SizeBarIcons.DIRECT_SIZE, "Directly retained size",
                "The memory that is directly allocated be the current node." +
                "<p>Typically, this is only significant for arrays, since regular objects usually do not" +
                " retain a sizable amount of memory. If your object set contains objects with very small" +
                " retained sizes, you can see this size bar type for regular objects as well."));
        builder.add(HelpText.forIcon(SizeBarIcons.RETAINED_SIZE, "Retained size by dominated objects and arrays",
                "The memory that is retained by the current node. \"Retained memory\" means the amount of memory that would be freed if the current node were to be removed from the heap." +
                        "<p>In the <b>dominator tree</b>, all objects in the tree only exist on the heap because their parent node holds a reference to them." +
                        " If you remove the parent reference, the object becomes eligible for garbage collection." +
                        " If you remove any node in the dominator tree, all its descendants are removed as well." +
                        " That's why they are said to be <b>dominated</b> by their ancestors."));
    }

    @Override
    public void addLevelHelp(HelpBuilder builder) {
        builder.add(HelpText.forKey("Top", "Element in the current object set",
                "The top-level entries represent the <b>objects in the current object set</b>." +
                        " The table columns only apply to these entries." +
                        "<p>When you expand a top-level object, you open a <b>dominator tree</b> that is not part of the table structure.").withIndent(1));
        builder.add(HelpText.forKey("Nested", "Dominated object", "Objects at the top level can be expanded to show " +
                "a dominator tree of <b>retained objects</b>.<p>The tree shows objects that would be removed " +
                "from the heap if the top-level object were removed.Together, these objects make up for the <b>retained size</b> of the top-level object." +
                "<p>This property holds for any node in the tree, i.e. removing any node will remove all of its descendants.").withIndent(2));
    }

    @Override
    public void collectHelpKeys(DefaultMutableTreeNode node, Set<Object> tags) {
        super.collectHelpKeys(node, tags);
        // Size-bar help keys are collected only when this renderer is the one currently in use.
        if (getCurrentRenderer() == this) {
            sizeCounter.collectHelpKeys(node, tags);
        }
        // The transitive tag is found by searching the percent column's current text for the
        // transitive label, not by inspecting the node; this is skipped under class grouping.
        if (!isCumulated()) {
            String[] texts = getColumnTexts();
            if (texts[percentColumn()].contains(OutgoingReferenceNode.TRANSITIVE_REFERENCE.getLabel())) {
                tags.add(TRANSITIVE_KEY);
            }
        }
    }

    @Override
    public void addTagHelp(HelpBuilder builder) {
        // Explains the TRANSITIVE_KEY tag that collectHelpKeys adds.
        builder.add(HelpText.forKey(TRANSITIVE_KEY, "Intermediate nodes removed",
                "For a <b>transitive reference</b>, the reference structure in the heap and in the dominator tree are different." +
                        " The target of the reference has been moved up because it is <b>retained by multiple reference chains</b>" +
                        " and the property of the dominator tree requires that each object is retained by its parent." +
                        "<p>To see the <b>actual reference chain</b> for a transitive reference, select the node as well as its parent node and choose" +
                        " \"Show In Graph\" from the context menu. Then, select both blue objects and click on" +
                        " \"Find Path Between Two Selected Nodes\"."));
    }
}
