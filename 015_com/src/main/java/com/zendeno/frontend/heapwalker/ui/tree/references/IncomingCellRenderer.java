/*
 * Renders each row of the incoming reference tree as a styled label with a stack of icons.
 * getTreeCellRendererComponent sends ReferenceMessageNode rows to a ChildRenderer and GraphNode
 * rows to a ClassRenderer. Every other row goes through the JIDE superclass, which calls
 * customizeStyledLabel. For IncomingNode rows, customizeStyledLabel refills the one shared
 * CompositeIcon and builds label markup, which it keeps in cachedText. That icon list and
 * cachedText describe only the row rendered last, and getSearchText and collectSearchTerms read
 * them, so they must be called right after the row is rendered. The class also supplies help
 * entries that explain each icon.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeSearch;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.heap.ClassEntry;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ReferenceEntry;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.common.gui.views.Icons;
import com.zendeno.frontend.common.gui.views.help.HelpBuilder;
import com.zendeno.frontend.common.gui.views.help.HelpProvider;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.heapsnapshot.HeapWalkerPanel2;
import com.zendeno.frontend.heapwalker.ui.views.references.ReferenceHelpers;
import com.zendeno.frontend.heapwalker.ui.views.references.common.ChildRenderer;
import com.zendeno.frontend.heapwalker.ui.views.references.common.ReferenceHints;
import com.zendeno.frontend.heapwalker.ui.views.references.graph.GraphNode;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Renderer for the incoming reference tree
 */
public class IncomingCellRenderer extends StyledTreeCellRenderer implements TreeSearch.Searchable, HelpProvider {
    /**
     * The first icon of an IncomingNode row is one of LIST_ICON, ANCESTOR_CYCLE_ICON,
     * SINGLE_PATH_ICON or DEFAULT_ICON; ROOT_ICON or CLASS_REF_ICON may be added after it.
     */
    private static final Icon DEFAULT_ICON = DialogUtil.loadIcon("incoming_default_16.png");
    private static final Icon SINGLE_PATH_ICON = DialogUtil.loadIcon("incoming_single_path_16.png");

    private static final Icon ANCESTOR_CYCLE_ICON = DialogUtil.loadIcon("incoming_equivalent_ancestor_16.png");
    private static final Icon LIST_ICON = DialogUtil.loadIcon("incoming_list_16.png");
    private static final Icon ROOT_ICON = DialogUtil.loadIcon("root_16.png");
    private static final Icon CLASS_REF_ICON = Icons.CLASS_REFERENCE;
    /**
     * Public so the same cycle explanation can be reused; addHelp shows it next to
     * ANCESTOR_CYCLE_ICON.
     */
    public static final String REFERENCE_CYCLE_HELP =
            "An ancestor node further up in the tree is the <b>same object as this one</b>." +
            " This creates a reference cycle. By following the same path further down, you will " +
            "reach an equivalent node again." +
            "<p>Reference cycles are better observed in the \"Graph\" view of the heap walker.";
    private HeapWalkerPanel2 context;
    private ReferenceOptions options;
    /**
     * A single instance serves every row; its icon list is cleared and refilled for each
     * IncomingNode rendered.
     */
    private CompositeIcon iconHolder;
    private ChildRenderer childRenderer;
    private ClassRenderer classRenderer;
    /**
     * When true, every IncomingNode row gets LIST_ICON, even if it is a cycle or a single-path
     * node.
     */
    private boolean listMode = false;
    /**
     * Markup of the last IncomingNode label; it is reset to null on every render, so rows of other
     * kinds fall back to getText().
     */
    private String cachedText;

    /**
     * Create a new cell renderer.
     *
     * @param context the context
     * @param options the options
     */
    public IncomingCellRenderer(HeapWalkerPanel2 context, ReferenceOptions options) {
        this.context = context;
        this.options = options;
        iconHolder = new CompositeIcon();
        // Seeds the holder so it is not empty before the first row is rendered.
        iconHolder.getIcons().add(DEFAULT_ICON);
        childRenderer = new ChildRenderer();
        classRenderer = new ClassRenderer(context, options);
        // The same holder is used for leaf, open and closed states, so the icons depend on the
        // row's content and not on whether it is expanded.
        setLeafIcon(iconHolder);
        setOpenIcon(iconHolder);
        setClosedIcon(iconHolder);

        addHierarchyListener(e -> {
            // When this renderer gets a new parent container, the ChildRenderer is added to that
            // same container, so the component returned for message rows sits in the same
            // hierarchy.
            if((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                // Add the "child renderer" to the existing hierarchy
                e.getChangedParent().add(childRenderer);
            }
        });
    }

    // Plain text of the last styled label, including the size and name suffixes
    @Override
    public String getSearchText() {
        // Converting the cached markup keeps the size and name suffixes in the searchable text;
        // without it only getText() is available.
        return cachedText != null ? StyledLabelUtil.toPlainText(cachedText) : getText();
    }

    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // Cleared first so a stale value from an earlier IncomingNode row never applies to a
        // message or graph row.
        cachedText = null;

        // Message nodes are checked before GraphNode; only values that are neither reach the
        // superclass and customizeStyledLabel.
        if (value instanceof ReferenceMessageNode) {
            return childRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
                    hasFocus);
        } else if (value instanceof GraphNode) {
            return classRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
                    hasFocus);
        } else {
            return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
        List<Icon> l = iconHolder.getIcons();
        // Clearing also removes the constructor's default icon, so rows that are not IncomingNode
        // leave the holder empty.
        l.clear();

        if (value instanceof IncomingNode) {
            IncomingNode child = (IncomingNode) value;

            // The checks run in priority order; for example, a cycle node in list mode gets
            // LIST_ICON and not ANCESTOR_CYCLE_ICON.
            if (listMode) {
                l.add(LIST_ICON);
            } else if (child.isCycle()) {
                l.add(ANCESTOR_CYCLE_ICON);
            } else if (child.isSinglePath()) {
                l.add(SINGLE_PATH_ICON);
            } else {
                l.add(DEFAULT_ICON);
            }

            ReferenceEntry ref = child.getReferenceEntry();
            HeapEntry ci = ref.getEntry();

            StringBuilder s = new StringBuilder();
            s.append(child.getNodeType().getDisplayName());

            // A root reference takes ROOT_ICON even when its entry is a ClassEntry, so the two
            // secondary icons never appear together.
            if (ref.isRoot()) {
                l.add(ROOT_ICON);
            } else if (ci instanceof ClassEntry) {
                l.add(CLASS_REF_ICON);
            }

            // Sizes are left out for roots and for a null entry; the size is wrapped in
            // styled-label markup that draws it in grey (128,128,128).
            if (ci != null && !ref.isRoot() && options.isShowSizes()) {
                s.append(" {").append(context.formatSize(ci)).append(":f:(128,128,128)}");
            }

            if (ci != null) {
                String name = context.formatName(ci);
                if (name != null) {
                    // The name is escaped so that characters in it are not read as markup. For
                    // example, with display name "field x", size text "24 bytes" and name "Foo",
                    // the result is "field x {24 bytes:f:(128,128,128)} [Foo]".
                    s.append(" [").append(StyledLabelUtil.escape(name)).append("]");
                }
            }

            // Style ranges left over from the row rendered before must be removed before the new
            // parsed ranges are applied.
            clearStyleRanges();
            // Kept for getSearchText()
            cachedText = s.toString();
            StyledLabelUtil.apply(this, StyledLabelUtil.parse(cachedText), child);
        } else {
            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    @Override
    public void addHelp(HelpBuilder builder) {
        // Help entries appear in this order: the intro, then one entry per icon, matching the
        // icons set in customizeStyledLabel.
        ReferenceHints.addIntro(builder,
                "When you expand the node, you can follow <b>incoming reference chains</b> towards this object.");
        builder.add(HelpText.create(DEFAULT_ICON, "Incoming reference", "A node with this icon has a reference to the parent node."));
        builder.add(HelpText.create(ANCESTOR_CYCLE_ICON, "Reference cycle", REFERENCE_CYCLE_HELP));
        builder.add(HelpText.create(SINGLE_PATH_ICON, "Incoming reference in path to GC root",
                "When you use the \"Show path to GC root\" action in the incoming reference view, one or " +
                        "more paths to a GC root will be found and expanded. The nodes that are expanded " +
                        "by that operation are shown with this icon." +
                        "<p>No other references on the same level are shown. To show the other references, " +
                        "right-click this node and choose \"Show all incoming references\" from the context menu."));
        builder.add(HelpText.create(Icons.CLASS_REFERENCE, "Class reference",
                "If a reference comes from a class object, such as from a static field or from the " +
                        "constant pool of a class, this icon is shown next to the incoming reference icon." +
                        "<p>Unless you have disposable class loaders, this is usually the end point that is " +
                        "of interest to you when analyzing chains of incoming references."));
        builder.add(HelpText.create(ROOT_ICON, "GC root",
                "An element that the garbage collector uses as a root for its mark and sweep technique.<p>" +
                        "Starting from the GC roots, the garbage collector follows references to check " +
                        "which objects are strongly referenced by those roots. All other objects are eligible for " +
                        "garbage collection."));
    }

    @Override
    public void addHelpBefore(HelpBuilder builder) {

    }

    @Override
    public void addHelpAfter(HelpBuilder builder) {

    }

    @Override
    public void addHelpDetails(HelpBuilder builder) {
        // The false argument is passed to the shared reference help hint; addHelpBefore and
        // addHelpAfter add nothing.
        ReferenceHelpers.addHelpHint(builder, false);
    }

    @Override
    public void collectSearchTerms(DefaultMutableTreeNode node, Set<Object> searchWords) {
        // Adds the icons and label text of the row rendered last as search words, so the row must
        // have been rendered just before this call.
        searchWords.addAll(iconHolder.getIcons());
        ReferenceHelpers.collectSearchWords(getText(), searchWords);
    }

}
