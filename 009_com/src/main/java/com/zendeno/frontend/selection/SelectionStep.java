/*
 * Represents one step of a heap selection as an abstract base that presents itself three ways: as
 * a Swing panel, as an HTML table row and as a JDOM element. Subclasses supply the label text, the
 * body components, the HTML body and the element name. The base adds a numbered link that rolls
 * the selection path back to this step, a title row and the stats attributes. ItemSelector pairs a
 * combo box of items with a list that shows the expansion of the chosen item. NodeSelector fills
 * that list with tree nodes, which TreeItemRenderer draws by picking a tree cell renderer for each
 * node type and handing it one hidden JTree.
 */
package com.zendeno.frontend.selection;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.ExtendedComboBox;
import com.welneria.framework.gui.ExtendedScrollPane;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.list.CustomList;
import com.welneria.framework.gui.list.CustomListCellRenderer;
import com.welneria.framework.util.HtmlUtil;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.source.results.MessageResult;
import com.zendeno.core.source.results.GroupedResult;
import com.zendeno.frontend.common.stacktrace.nodes.ObjectNode;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.ReferencePath;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.render.ComponentNodeRenderer;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.FieldTreeNode;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.ObjectNodeRenderer;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.NodeRendererSettings;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.InstanceNodeRenderer;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.InstanceNode;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.ComponentNode;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.ReferenceNodeRenderer;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.ReferenceNode;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.ThreadNodeRenderer;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.ThreadNode;
import com.zendeno.frontend.heapwalker.selection.graph.gcroots.tree.FieldNodeRenderer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Element;

public abstract class SelectionStep {
    /**
     * Upper bound on visible list rows; lists with more entries scroll.
     */
    private static final int MAX_VISIBLE_ROWS = 5;

    /**
     * Escapes the text before wrapping it in a pre block, so markup characters in the source show
     * literally instead of being parsed as HTML.
     */
    public static JScrollPane createPreScrollPane(String source) {
        HtmlPane preText;
        preText = new HtmlPane("<pre>" + HtmlUtil.escape(source, false, false) + "</pre>");
        ExtendedScrollPane scrollPane = new ExtendedScrollPane(preText);
        scrollPane.getViewport().setBackground(EdtRunner.getBackgroundColor());
        preText.setPadding(5);
        return scrollPane;
    }

    /**
     * View whose selection path and steps panel revertToPrevious reads and updates.
     */
    private HeapWalkerView context;
    private String title;
    private String description = "";
    /**
     * One-based position of this step, shown in the link label; it must be set before buildPanel,
     * which reads it.
     */
    private int stepNumber;
    private boolean selected = false;
    /**
     * Result this step's selection entry points to; revertToPrevious matches entries against it by
     * identity, and toElement reads it, so it must be set before serializing.
     */
    private GroupedResult stats;

    /**
     * Stays null until buildPanel runs, which is why setTitle checks it before touching the label.
     */
    private JLabel titleLabel;

    public SelectionStep(HeapWalkerView context) {
        this.context = context;
    }

    public GroupedResult getStats() {
        return stats;
    }

    /**
     * Ignores events by default; a subclass overrides it to react.
     */
    public void handleEvent(MessageResult event) {
    }

    public void setStats(GroupedResult stats) {
        this.stats = stats;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;

        if (titleLabel != null) {
            titleLabel.setText(title);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void onAttach() {

    }

    /**
     * Lays out two columns, the second growing: link and label text first, then the subclass
     * components, then the title on its own row spanning both columns.
     */
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("", "[][grow]"));
        panel.setBackground(EdtRunner.getBackgroundColor());

        // The link text is the step label formatted with stepNumber, and clicking it rolls the
        // selection back to this step.
        panel.add(new HyperlinkButton(HeapWalkerMessages.getString("selection.step.0.link.label", stepNumber),
                new AbstractAction() {
                    public void actionPerformed(ActionEvent event) {
                        revertToPrevious();
                    }
                }));

        panel.add(new JLabel(getLabelText()));

        addComponents(panel);

        // Each build creates a new label and replaces the reference, so later setTitle calls
        // update only the most recently built panel.
        titleLabel = new JLabel(title);
        panel.add(titleLabel, "newline unrel, spanx");

        // Only steps numbered above 1 get a separator.
        if (stepNumber > 1) {
            panel.add(new JSeparator(), "newline, spanx");
        }

        return panel;
    }

    /**
     * The path changes only when a matching entry is found, and then the steps panel re-adds its
     * panels.
     */
    protected void revertToPrevious() {
        // go back to the last step marker, then look for the selection entry of this step after it

        SelectionPath path = context.getSelectionPath();
        List<?> list = path.getEntries();

        ListIterator<?> listIterator = list.listIterator(list.size());

        // The loop leaves the cursor just before the last marker, or at the start of the list if
        // no marker exists, so the forward scans below begin there.
        while (listIterator.hasPrevious() && !(listIterator.previous() instanceof SelectionStepMarker)) {
        }

        ResultSelection selector = null;

        // With stats set, scans forward for the entry whose result is this exact object; without
        // stats, takes the next entry at the cursor. Every entry reached must be a
        // ResultSelection, or the cast throws.
        if (stats != null) {
            while (listIterator.hasNext()) {
                ResultSelection itemSelector = (ResultSelection) listIterator.next();

                if (itemSelector.getResult() == stats) {
                    selector = itemSelector;
                    break;
                }
            }
        }
        else if (listIterator.hasNext()) {
            selector = (ResultSelection) listIterator.next();
        }

        if (selector != null) {
            // The entry after the match becomes the selection; if the match is the last entry,
            // nothing is selected, but the path still updates and the panels still refresh.
            if (listIterator.hasNext()) {
                ResultSelection stepSelector = (ResultSelection) listIterator.next();
                path.select(stepSelector);
            }

            path.update();

            context.getSelectionView().getStepsPanel().refreshPanels();
        }
    }

    /**
     * Emits one two-column table row, so the caller must already have opened a table. The left
     * cell holds the bold step label; the right cell holds the label text, a line break and the
     * subclass body.
     */
    public void writeHtml(PrintWriter writer, File outputDir) {
        writer.print("<tr><td valign=\"top\">");
        writer.print("<b>" + HeapWalkerMessages.getString("selection.step.0.link.label", stepNumber) + "</b>");
        writer.print("</td><td>");
        writer.print(getLabelText());
        writer.print("<br />");
        writeBody(writer, outputDir);
        writer.print("</td></tr>\n");
    }

    protected abstract String getLabelText();

    protected abstract void addComponents(JPanel panel);

    protected abstract void writeBody(PrintWriter writer, File outputDir);

    protected abstract String getElementName();

    /**
     * Stats attributes are added before the subclass extras, and stats must not be null here.
     */
    public Element toElement() {
        Element element = new Element(getElementName());

        addStatsAttributes(element);
        addExtraAttributes(element);

        return element;
    }

    /**
     * Count and instance size are always written, while retained and deep size are written only
     * when positive; a retained size of 0, for example, produces no retainedSize attribute.
     */
    protected void addStatsAttributes(Element element) {
        element.setAttribute("instanceCount", String.valueOf(stats.getInstanceCount()));
        element.setAttribute("instanceSize", String.valueOf(stats.getInstanceSize()));

        long retainedSize = stats.getRetainedSize();

        if (retainedSize > 0) {
            element.setAttribute("retainedSize", String.valueOf(retainedSize));
        }

        long deepSize = stats.getDeepSize();

        if (deepSize > 0) {
            element.setAttribute("deepSize", String.valueOf(deepSize));
        }
    }

    /**
     * Hook for subclass attributes; empty by default.
     */
    protected void addExtraAttributes(Element element) {
    }

    protected void addNodes(List<? extends ObjectNode> list, Element parent) {
        for (ObjectNode node : list) {
            addNode(node, parent);
        }
    }

    /**
     * The node fills a LinkedHashMap, so the attributes land on the child element in the order the
     * node added them.
     */
    protected void addNode(ObjectNode node, Element parent) {
        Element child = new Element(node.getXmlElementName());
        Map<String, String> map = new LinkedHashMap<String, String>();

        node.addXmlAttributes(map);
        addAttributes(map, child);
        parent.addContent(child);
    }

    protected void addAttributes(Map<String, String> map, Element element) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            element.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    public HeapWalkerView getContext() {
        return context;
    }

    /**
     * When singleItem is true, shows as many rows as entries, capped at 5: 3 entries give 3 rows
     * and 8 give 5. Otherwise always 5. Horizontal scrolling is turned off.
     */
    protected void configureList(JList list, JScrollPane pane, boolean singleItem) {
        list.setVisibleRowCount(singleItem ? Math.min(list.getModel().getSize(), MAX_VISIBLE_ROWS) : MAX_VISIBLE_ROWS);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Shows a list with the expansion of one item chosen from a combo box. With one or no items, a
     * plain label takes the combo's place, but the combo is still built because writeHtml reads
     * the items from it.
     */
    public abstract class ItemSelector {
        private ExtendedComboBox<Object> combo;
        private JList<Object> list;
        private String label;

        protected ItemSelector(final JPanel panel, final String name, final List<?> items, String label) {
            this.label = label;

            // The list is built and filled before the combo exists, so createCellRenderer and
            // expandItem run during construction and must not rely on the combo.
            list = createList(createCellRenderer());

            // An empty item list leaves the list empty.
            if (!items.isEmpty()) {
                list.setListData(expandItem(items.getFirst()));
            }

            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            final ExtendedScrollPane scrollPane = new ExtendedScrollPane(list);
            configureList(list, scrollPane, items.size() == 1);

            combo = new ExtendedComboBox<Object>(items.toArray());
            // Each entry shows formatLabel with the one-based position from indexOf, plus a
            // trailing space. Because indexOf uses equals, duplicate items all show the position
            // of the first match.
            combo.setRenderer(new StyledListCellRenderer() {
                protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    clearStyleRanges();

                    StyledLabelBuilder.setStyledText(this, ItemSelector.this.formatLabel(name, items.indexOf(value) + 1, value) + " ");
                }
            });
            combo.setBackground(panel.getBackground());
            // Swapping items clears the old selection and scrolls to the top before loading the
            // new expansion, then revalidates so the layout picks up the new row count.
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    final Object[] array = expandItem(combo.getSelectedItem());

                    list.clearSelection();
                    list.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
                    list.setListData(array);
                    configureList(list, scrollPane, combo.getItemCount() == 1);

                    panel.revalidate();
                }
            });

            if (items.size() <= 1) {
                panel.add(new JLabel(label), "newline");
            }
            else {
                panel.add(combo, "newline");
            }

            panel.add(scrollPane);
        }

        /**
         * Ignores the item by default: name "Path" and position 2 give "Path 2".
         */
        protected String formatLabel(String name, int i, Object item) {
            return name + " " + i;
        }

        protected ListCellRenderer createCellRenderer() {
            return new CustomListCellRenderer();
        }

        /**
         * CustomList is used only for a CustomListCellRenderer or its subclasses; any other
         * renderer, such as TreeItemRenderer, gets a plain JList.
         */
        protected JList<Object> createList(ListCellRenderer renderer) {
            JList list;
            if (renderer instanceof CustomListCellRenderer) {
                list = new CustomList<Object>();
            }
            else {
                list = new JList<Object>();
            }

            list.setCellRenderer(renderer);
            return list;
        }

        protected abstract Object[] expandItem(Object item);

        protected abstract void writeItem(Object item, PrintWriter writer, File outputDir);

        /**
         * One item gives a single row headed by the constructor label. Several items give one row
         * per item, headed by the combo renderer's text and a colon. No items gives an empty
         * table.
         */
        public void writeHtml(PrintWriter writer, File reportDir) {
            writer.print("<table border=\"0\" cellpadding=\"0\">\n");

            int itemCount = combo.getItemCount();

            if (itemCount == 1) {
                writer.print("<tr><td valign=\"top\">");
                writer.print(label);
                writer.print("&nbsp;</td><td>");
                writeItem(combo.getItemAt(0), writer, reportDir);
                writer.print("</td></tr>\n");
            }
            else {
                // A throwaway list serves only as the argument the renderer needs; each item is
                // rendered unselected and without focus.
                JList list = new JList();

                for (int i = 0; i < itemCount; i++) {
                    Object item = combo.getItemAt(i);

                    writer.print("<tr><td valign=\"top\">");

                    // The cast requires the combo renderer to return a JLabel.
                    JLabel renderer = (JLabel) combo.getRenderer().getListCellRendererComponent(list, item, i, false, false);
                    HtmlUtil.printLabel(renderer, writer);

                    writer.print(":</td><td>");
                    writeItem(item, writer, reportDir);
                    writer.print("</td></tr>\n");
                }
            }

            writer.print("</table>\n");
        }
    }

    /**
     * Expands each item into tree nodes. The list label is the name plus a colon, and the optional
     * reference path tells the renderer how to draw reference rows.
     */
    public abstract class NodeSelector extends ItemSelector {
        private ReferencePath source;

        public NodeSelector(JPanel panel, List<?> list, String name) {
            this(panel, list, name, null);
        }

        public NodeSelector(JPanel panel, List<?> list, String name, ReferencePath source) {
            // super runs createCellRenderer before source is assigned, so the renderer reads
            // source through getSource on each paint instead of storing it.
            super(panel, name, list, name + ":");

            this.source = source;
        }

        public ReferencePath getSource() {
            return source;
        }

        protected abstract List<? extends DefaultMutableTreeNode> getNodes(Object item);

        protected Object[] expandItem(Object item) {
            return getNodes(item).toArray();
        }

        /**
         * Rows are numbered from 0 just as in the live list, so index-based lookups in the
         * reference path line up. Rendered components that are neither labels nor panels are
         * skipped.
         */
        protected void writeItem(Object item, PrintWriter writer, File outputDir) {
            TreeItemRenderer renderer = new TreeItemRenderer(this);
            JList list = new JList();

            int i = 0;
            for (DefaultMutableTreeNode node : getNodes(item)) {
                Component component = renderer.getListCellRendererComponent(list, node, i++, false, false);

                if (component instanceof JLabel) {
                    HtmlUtil.writeLabel(writer, (JLabel) component, outputDir);
                }
                else if (component instanceof JPanel) {
                    HtmlUtil.writePanel(writer, (JPanel) component, outputDir);
                }
            }
        }

        protected ListCellRenderer createCellRenderer() {
            return new TreeItemRenderer(this);
        }
    }

    /**
     * Draws tree nodes as list cells by keeping one tree cell renderer per node kind and passing a
     * hidden JTree as their tree argument; isListMode reports list rendering to the renderers that
     * take this object as their settings.
     */
    private class TreeItemRenderer implements NodeRendererSettings, ListCellRenderer {
        private NodeSelector owner;
        private ObjectNodeRenderer objectRenderer;
        private InstanceNodeRenderer instanceRenderer;
        private ReferenceNodeRenderer referenceRenderer;
        private FieldNodeRenderer classRenderer;
        private ThreadNodeRenderer threadRenderer;
        private ComponentNodeRenderer componentRenderer;
        private JTree tree;

        private TreeItemRenderer(NodeSelector owner) {
            this.owner = owner;

            HeapWalkerView context = getContext();

            objectRenderer = new ObjectNodeRenderer(context, this);

            instanceRenderer = new InstanceNodeRenderer(context, this);
            instanceRenderer.setCompact(true);

            referenceRenderer = new ReferenceNodeRenderer(context, this);
            classRenderer = new FieldNodeRenderer(context);
            threadRenderer = new ThreadNodeRenderer();
            componentRenderer = new ComponentNodeRenderer();
            tree = new JTree();
        }

        @Override
        public boolean isListMode() {
            return true;
        }

        /**
         * The object renderer's root is reset from the source on every call. Each node is rendered
         * as a collapsed leaf whose row equals the list index, and the tree's realFocusOwner
         * client property points at the list.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ReferencePath source = owner.getSource();

            if (source != null) {
                objectRenderer.setRoot(source.getRoot());
            }

            TreeCellRenderer renderer = selectRenderer(value, index, source);

            tree.putClientProperty("realFocusOwner", list);

            return renderer.getTreeCellRendererComponent(tree, value, isSelected, false, true, index, cellHasFocus);
        }

        /**
         * Cases are tested in order, and null or unmatched values fall through to the object
         * renderer. For a reference node with a source, the row index decides: object rows use the
         * object renderer, and other rows first load that row's reference into the reference
         * renderer.
         */
        private TreeCellRenderer selectRenderer(Object value, int index, ReferencePath source) {
            TreeCellRenderer selectedRenderer;

            switch (value) {
                case InstanceNode instanceNode -> selectedRenderer = instanceRenderer;
                case ReferenceNode referenceNode -> {
                    if (source != null) {
                        if (source.isObject(index)) {
                            selectedRenderer = objectRenderer;
                        }
                        else {
                            referenceRenderer.setReference(source.getReference(index));
                            selectedRenderer = referenceRenderer;
                        }
                    }
                    else {
                        selectedRenderer = referenceRenderer;
                    }
                }
                case FieldTreeNode ignored -> selectedRenderer = classRenderer;
                case ThreadNode ignored -> selectedRenderer = threadRenderer;
                case ComponentNode ignored -> selectedRenderer = componentRenderer;
                case null, default -> selectedRenderer = objectRenderer;
            }

            return selectedRenderer;
        }
    }
}
