/*
 * Renders the rows of an incoming-reference tree. Status nodes are drawn by a cutoff renderer and
 * object graph nodes by an object renderer. Every other value goes through the styled-label path,
 * where incoming reference nodes get a composite icon and a styled text. That text joins the
 * node's display label, an optional address and an optional object label. The last text built is
 * kept so getPlainText can return it without markup. The class also feeds the tree legend: it
 * describes each icon when a section is selected, adds GC root options on update, and reports the
 * shown icons and root types for highlighting.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeTextSupport;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.TreeLegendListener;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.GcRootHelper;
import com.zendeno.frontend.j.c.e.f.g.objects.CutoffCellRenderer;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeCellRenderer;
import com.zendeno.frontend.graph.view.ObjectGraphNode;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class IncomingCellRenderer extends StyledTreeCellRenderer implements TreeTextSupport.PlainTextProvider, TreeLegendListener {

    /**
     * Legend text for the equivalent-ancestor icon, written in the legend's HTML-like markup.
     */
    public static final String CYCLE_DESCRIPTION =
            "An ancestor node further up in the tree is the <b>same object as this one</b>. This creates a reference cycle. By following " +
            "the same path further down, you will reach an equivalent node again.<p>" +
            "Reference cycles are better observed in the \"Graph\" view of the heap walker.";

    private static final Icon ICON_DEFAULT = IconLoader.getIcon("incoming_default_16.png");
    private static final Icon ICON_SINGLE_PATH = IconLoader.getIcon("incoming_single_path_16.png");
    private static final Icon ICON_EQUIVALENT_ANCESTOR = IconLoader.getIcon("incoming_equivalent_ancestor_16.png");
    private static final Icon ICON_LIST = IconLoader.getIcon("incoming_list_16.png");
    private static final Icon ICON_ROOT = IconLoader.getIcon("root_16.png");
    private static final Icon ICON_CLASS_REFERENCE = NodeIcons.classIcon;

    private HeapWalkerView context;
    private TreeMapAware options;
    /**
     * One shared instance is set below as the leaf, open and closed icon, so changing its icon
     * list in customizeStyledLabel changes what every row draws. The list holds the icons of the
     * row configured most recently.
     */
    private CompositeIcon iconHolder;
    private CutoffCellRenderer classRenderer;
    private ObjectGraphNodeRenderer objectRenderer;

    /**
     * When true, each incoming reference node shows the list icon instead of choosing between the
     * cycle, path and default icons.
     */
    private boolean listMode = false;
    /**
     * Styled markup of the last incoming reference node rendered. It is reset at the start of each
     * render call, so other rows fall back to getText in getPlainText.
     */
    private String labelText;

    public IncomingCellRenderer(HeapWalkerView context, TreeMapAware options) {
        this.context = context;
        this.options = options;

        iconHolder = new CompositeIcon();
        // Start with the default icon so the composite is not empty before the first row is
        // customized.
        iconHolder.getIcons().add(ICON_DEFAULT);

        classRenderer = new CutoffCellRenderer();
        objectRenderer = new ObjectGraphNodeRenderer(context, options);

        setLeafIcon(iconHolder);
        setOpenIcon(iconHolder);
        setClosedIcon(iconHolder);
        
        // keep the cutoff renderer in the component hierarchy of the new parent
        addHierarchyListener(event -> {
            // Only a change of parent matters here; other hierarchy events such as showing or
            // hiding are ignored.
            if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                event.getChangedParent().add(classRenderer);
            }
        });
    }

    @Override
    public String getPlainText() {
        // Strips the style markup from the stored label when one was built; otherwise the label's
        // current text is returned as is.
        return labelText != null ? StyledLabelUtil.toPlainText(labelText) : getText();
    }

    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Cleared before delegating, so rows drawn by the other renderers never report a stale
        // reference label.
        labelText = null;
        if (value instanceof StatusNode) {
            // The delegates return their own components, so this renderer's icon and text are left
            // untouched for these rows.
            return classRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        } else if (value instanceof ObjectGraphNode) {
            return objectRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        }
        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The list is cleared on every call so icons from the previous row never accumulate. For
        // values that are not incoming reference nodes it stays empty.
        List icons = iconHolder.getIcons();
        icons.clear();
        if (value instanceof IncomingReferenceNode) {
            IncomingReferenceNode referenceNode = (IncomingReferenceNode) value;
            if (listMode) {
                icons.add(ICON_LIST);
            } else {
                // Cycle has priority over path-to-root, which has priority over default. A node
                // with an equivalent ancestor shows the cycle icon even if it also lies on a path
                // to a GC root.
                if (referenceNode.hasEquivalentAncestor()) {
                    icons.add(ICON_EQUIVALENT_ANCESTOR);
                } else if (referenceNode.isOnPathToGcRoot()) {
                    icons.add(ICON_SINGLE_PATH);
                } else {
                    icons.add(ICON_DEFAULT);
                }
            }

            ObjectReference ref = referenceNode.getReference();
            BaseTreeModel model = ref.getObject();
            StringBuilder builder = new StringBuilder();
            builder.append(referenceNode.getDisplayLabel().getStyledText());
            // A second icon is added: the root icon for GC roots, or the class icon when a
            // non-root reference comes from a ClassRecord. A row therefore shows at most two
            // icons, for example single-path plus class.
            if (ref.isGcRoot()) {
                icons.add(ICON_ROOT);
            } else {
                if (model instanceof ClassRecord) {
                    icons.add(ICON_CLASS_REFERENCE);
                }
            }
            // The address is added only for non-root references to an object, and only when
            // addresses are switched on. It is appended as a braced style segment in the label
            // markup.
            if (model != null && !ref.isGcRoot() && options.isShowAddresses()) {
                builder.append(" {");
                builder.append(context.getAddressLabel(model));
                builder.append(":f:(128,128,128)}");
            }
            if (model != null) {
                String label = context.getObjectLabel(model);
                if (label != null) {
                    builder.append(" [");
                    // Escaped so characters in the object label are not parsed as style markup.
                    builder.append(StyledLabelUtil.escape(label));
                    builder.append("]");
                }
            }
            // The renderer component is reused for every row, so style ranges from the previous
            // row must be removed before the new ones are applied.
            clearStyleRanges();
            labelText = builder.toString();
            StyledLabelUtil.apply(this, StyledLabelUtil.parse(labelText), referenceNode);
        } else {
            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    @Override
    public void onSectionSelected(LegendSection section) {
        // The shared object-tree legend entries come first; the entries below describe each icon
        // that this renderer can place in the composite.
        ObjectTreeCellRenderer.addLegend(section, "When you expand the node, you can follow <b>incoming reference chains</b> towards this object.");
        section.addEntry(LegendEntry.ofIcon(ICON_DEFAULT, "Incoming reference", "A node with this icon has a reference to the parent node."));
        section.addEntry(LegendEntry.ofIcon(ICON_EQUIVALENT_ANCESTOR, "Reference cycle", CYCLE_DESCRIPTION));
        section.addEntry(LegendEntry.ofIcon(ICON_SINGLE_PATH, "Incoming reference in path to GC root",
                "When you use the \"Show path to GC root\" action in the incoming reference view, one or more " +
                        "paths to a GC root will be found and expanded. The nodes that are expanded by that operation are shown with " +
                        "this icon." +
                        "<p>No other references on the same level are shown. To show the other references, right-click this node and " +
                        "choose \"Show all incoming references\" from the context menu."));
        section.addEntry(LegendEntry.ofIcon(NodeIcons.classIcon, "Class reference",
                "If a reference comes from a class object, such as from a static field or from the constant pool of a class, this icon " +
                "is shown next to the incoming reference icon." +
                "<p>Unless you have disposable class loaders, this is usually the end point that is of interest to you when analyzing chains of incoming " +
                "references."));
        section.addEntry(LegendEntry.ofIcon(ICON_ROOT, "GC root",
                "An element that the garbage collector uses as a root for its mark and sweep technique." +
                "<p>Starting from the GC roots, the garbage collector follows references to check which objects are strongly referenced " +
                        "by those roots. All other objects are eligible for garbage collection."));
    }

    @Override
    public void onSectionAdded(LegendSection section) {

    }

    @Override
    public void onSectionRemoved(LegendSection section) {

    }

    @Override
    public void onSectionUpdated(LegendSection section) {
        // Called on each section update to add the GC root options.
        GcRootHelper.addRootOptions(section, false);
    }

    @Override
    public void highlightNodes(DefaultMutableTreeNode treeNode, Set<Object> icons) {
        // Collects the icons currently in the composite, as set by the most recent
        // customizeStyledLabel call, plus the root types that GcRootHelper finds in the current
        // label text.
        icons.addAll(iconHolder.getIcons());
        GcRootHelper.collectRootTypes(getText(), icons);
    }
}
