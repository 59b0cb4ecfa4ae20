/*
 * Base class for one step in the heap walker's chain of object selections. It keeps the step's
 * number, title, summary and selection statistics, and turns them into a Swing panel, an HTML
 * table row and a JDOM element. Subclasses supply the description, the panel content, the HTML
 * details and the element name. Clicking the step's link finds this step's edit in the view's undo
 * history and undoes back to the edit after it. ItemSelector adds a combo box and a dependent list
 * to a step panel, and TreeStep fills that list with tree nodes drawn by TreeNodeRenderer.
 */
package com.zendeno.frontend.heapsnapshot;

import com.welneria.framework.gui.ComboBoxUtils;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.FlatScrollPane;
import com.welneria.framework.gui.HtmlDisplayPane;
import com.welneria.framework.gui.LinkButton;
import com.welneria.framework.gui.LookAndFeelType.StyledEntryList;
import com.welneria.framework.gui.LookAndFeelType.StyledEntryRenderer;
import com.welneria.framework.util.HtmlUtil;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.agent.heap.SelectionStatistics;
import com.zendeno.core.agent.heap.SnapshotInfo;
import com.zendeno.frontend.data.views.search.Searchable;
import com.zendeno.frontend.heapsnapshot.ui.tree.TreeNodeSource;
import com.zendeno.frontend.heapsnapshot.ui.tree.groups.GroupRenderer;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.ContainerNode;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.ContainerRenderer;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.NodeRenderer;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.PathNode;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.PathRenderer;
import com.zendeno.frontend.heapwalker.ui.tree.references.ReferenceMessageNode;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.RenderContext;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.SizeNode;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.SizeRenderer;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.ValueNode;
import com.zendeno.frontend.heapsnapshot.ui.tree.references.ValueRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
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
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Element;

public abstract class SelectionStep
{
    /**
     * Caps used by createPreviewPane: at most 600 pixels wide and five text lines tall.
     */
    private static final int MAX_PREVIEW_WIDTH = 600;
    private static final int MAX_PREVIEW_ROWS = 5;

    private HeapWalkerView context;

    private int stepNumber;
    private boolean finished = false;
    private String title;
    private String summary = "";
    /**
     * Statistics of this step's selection. moveToNextStep compares them by identity to find the
     * step's undo edit, and toElement needs them to be set.
     */
    private SelectionStatistics stats;

    /**
     * Null until buildPanel runs. setTitle writes into the label only after that; before then, the
     * title is picked up when the label is created.
     */
    private JLabel titleLabel;

    public SelectionStep(HeapWalkerView context)
    {
        this.context = context;
    }

    public SelectionStatistics getStats()
    {
        return stats;
    }

    public void onSnapshotData(SnapshotInfo snapshot)
    {
    }

    public void setStats(SelectionStatistics stats)
    {
        this.stats = stats;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        if (titleLabel != null)
        {
            titleLabel.setText(title);
        }
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    /**
     * Must be set before buildPanel or writeHtmlRow, which print it. SelectionStepsPanel.pushStep
     * numbers steps from 1 in push order.
     */
    public void setStepNumber(int stepNumber)
    {
        this.stepNumber = stepNumber;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public void onActivate()
    {
    }

    /**
     * The first row holds the link "Selection step N :", the description label and whatever
     * populatePanel adds. The title follows on its own spanning row, and from step 2 on a
     * separator follows on a further row.
     */
    public JPanel buildPanel()
    {
        // Two columns with the second growing, so the description and the wider content take the
        // remaining width.
        JPanel panel = new JPanel(new MigLayout("", "[][grow]"));
        panel.setBackground(EditorUiUtils.getContentBackground());

        LinkButton button =
                new LinkButton("Selection step " + stepNumber + " :", new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        moveToNextStep();
                    }
                });
        panel.add(button);

        panel.add(new JLabel(getDescription()));

        populatePanel(panel);

        titleLabel = new JLabel(title);
        panel.add(titleLabel, "newline unrel, spanx");

        // SelectionStepsPanel stacks newer steps above older ones, so this bottom separator
        // divides a step from the one below it. Step 1 sits at the bottom and needs none.
        if (stepNumber > 1)
        {
            panel.add(new JSeparator(), "newline, spanx");
        }

        return panel;
    }

    /**
     * The iterator is first moved back to the latest HeapWalkerOverviewEdit, or to the list start
     * if there is none, and the forward scan begins with that edit itself. With statistics set,
     * the first edit whose getSnapshot() is the same object as stats is chosen; without them, the
     * edit at the scan start is chosen. Every element scanned forward must be a HeapWalkerEdit, or
     * the casts fail.
     */
    protected void moveToNextStep()
    {
        HeapWalkerUndoSupport undoSupport = context.getUndoSupport();

        List edits = undoSupport.getEdits();
        // The iterator starts past the last element, so previous() walks from newest to oldest.
        ListIterator iterator = edits.listIterator(edits.size());
        // walk back to the most recent overview edit
        while (iterator.hasPrevious())
        {
            Object previous = iterator.previous();
            // After the break the cursor sits before the overview edit, so the next call to next()
            // returns that edit itself.
            if (previous instanceof HeapWalkerOverviewEdit)
            {
                break;
            }
        }

        HeapWalkerEdit edit = null;
        if (stats != null)
        {
            while (iterator.hasNext())
            {
                HeapWalkerEdit nextEdit = (HeapWalkerEdit) iterator.next();
                // A reference comparison, so only an edit holding this very statistics object
                // matches. If nothing matches, edit stays null and nothing is undone.
                if (nextEdit.getSnapshot() == stats)
                {
                    edit = nextEdit;
                    break;
                }
            }
        } 

        else if (iterator.hasNext())
        {
            // Without statistics the step's edit is the overview edit, or the first edit if no
            // overview edit exists.
            edit = (HeapWalkerEdit) iterator.next();
        }

        if (edit != null)
        {
            // undoTo receives the edit that follows the match. When the match is the last edit
            // nothing is undone, but onDiscard and the action-state refresh still run.
            if (iterator.hasNext())
            {
                HeapWalkerEdit nextEdit = (HeapWalkerEdit) iterator.next();
                undoSupport.undoTo(nextEdit);
            }
            undoSupport.onDiscard();

            context.getViewFrame().getActionManager().updateActionStates();
        }
    }

    /**
     * Writes one two-cell table row: the bold step label on the left, then the description, a line
     * break and the subclass details on the right; a newline ends the row.
     */
    public void writeHtmlRow(PrintWriter pw, File directory)
    {
        pw.print("<tr><td valign=\"top\">");
        pw.print("<b>Selection step " + stepNumber + " :</b>");
        pw.print("</td><td>");
        pw.print(getDescription());
        pw.print("<br />");
        writeDetailsHtml(pw, directory);
        pw.print("</td></tr>\n");
    }

    protected abstract String getDescription();

    protected abstract void populatePanel(JPanel panel);

    protected abstract void writeDetailsHtml(PrintWriter pw, File directory);

    protected abstract String getElementName();

    public Element toElement()
    {
        // Stats attributes are set before the subclass's detail attributes. stats must be non-null
        // here, or addStatsAttributes fails.
        Element element = new Element(getElementName());
        addStatsAttributes(element);
        addDetailAttributes(element);
        return element;
    }

    protected void addStatsAttributes(Element element)
    {
        element.setAttribute("instanceCount", String.valueOf(stats.getInstanceCount()));
        element.setAttribute("instanceSize", String.valueOf(stats.getInstanceSize()));

        long retainedSize = stats.getRetainedSize();
        // Zero or negative sizes are left out, so retainedSize and deepSize appear only for
        // positive values, while instanceCount and instanceSize are always written.
        if (retainedSize > 0)
        {
            element.setAttribute("retainedSize", String.valueOf(retainedSize));
        }
        long deepSize = stats.getDeepSize();
        if (deepSize > 0)
        {
            element.setAttribute("deepSize", String.valueOf(deepSize));
        }
    }

    protected void addDetailAttributes(Element element)
    {
    }

    protected void addItemElements(List<? extends Searchable> itemList, Element parentElement)
    {
        for (Searchable item : itemList)
        {
            addItemElement(item, parentElement);
        }
    }

    /**
     * The item names its own element and fills an insertion-ordered map, so attributes are set in
     * the order the item added them. The element is then appended to the parent.
     */
    protected void addItemElement(Searchable item, Element parentElement)
    {
        Element element = new Element(item.getXmlElementName());

        Map<String, String> attributes = new LinkedHashMap<String, String>();
        item.fillXmlAttributes(attributes);
        addAttributes(attributes, element);

        parentElement.addContent(element);
    }

    protected void addAttributes(Map<String, String> attributes, Element element)
    {
        for (Map.Entry<String, String> entry : attributes.entrySet())
        {
            element.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    public HeapWalkerView getContext()
    {
        return context;
    }

    /**
     * When the flag is true the pane shows min(item count, 3) rows; otherwise it always shows 3.
     * Height is rows × line height + 4, width is the list's preferred width + 20, and horizontal
     * scrolling is turned off. Example: flag true, 2 items and a line height of 18 give 2 × 18 + 4
     * = 40 pixels; no items give 4.
     */
    protected void sizeListPane(JList list, JScrollPane listPane, boolean allowMoreThanThreeRows)
    {
        // Orientation 1 is SwingConstants.VERTICAL. If the increment comes back 0, a blank label's
        // height plus 2 is used instead.
        int lineHeight = list.getScrollableUnitIncrement(new Rectangle(0, 0), 1, 1);
        if (lineHeight == 0)
        {
            lineHeight = new JLabel(" ").getPreferredSize().height + 2;
        }
        //noinspection MagicNumber
        int maxRows = allowMoreThanThreeRows ? Math.min(list.getModel().
                getSize(), 3)
                : 3;
        int width = list.getPreferredSize().width;
        listPane.setPreferredSize(new Dimension(width + 20,
                maxRows * lineHeight + 4));
        listPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * The text is HTML-escaped inside a pre block, so whitespace and angle brackets are kept. The
     * pane fits the content plus 4 pixels, capped at 600 wide and five lines tall. Example: a line
     * height of 16 and 300 × 200 content give min(304, 600) × min(204, 84) = 304 × 84.
     */
    public static JScrollPane createPreviewPane(String s)
    {
        HtmlDisplayPane editorPane = new HtmlDisplayPane("<pre>" +
                HtmlUtil.escape(s, false, false) + "</pre>");
        FlatScrollPane scrollPane = new FlatScrollPane(editorPane);
        scrollPane.getViewport().setBackground(EditorUiUtils.getContentBackground());

        int lineHeight =
                editorPane.getScrollableUnitIncrement(new Rectangle(0, 0),
                        SwingConstants.VERTICAL, 1);
        if (lineHeight == 0)
        {
            lineHeight = new JLabel(" ").getPreferredSize().height + 2;
        }

        Dimension preferredSize = editorPane.getPreferredSize();
        int dialogWidth = Math.min(preferredSize.width + 4, MAX_PREVIEW_WIDTH);
        int dialogHeight =
                Math.min(preferredSize.height + 4, MAX_PREVIEW_ROWS * lineHeight + 4);

        scrollPane.setPreferredSize(new Dimension(dialogWidth, dialogHeight));

        return scrollPane;
    }

    /**
     * Draws tree nodes as list cells by handing each node to a tree cell renderer chosen by its
     * class. Drawing happens against a private JTree that is never shown, and isListRendering
     * tells the renderers built with this context that they draw into a list.
     */
    private class TreeNodeRenderer implements RenderContext, ListCellRenderer
    {
        private TreeStep owner;
        private NodeRenderer nodeRenderer;
        private ContainerRenderer containerRenderer;
        private ValueRenderer valueRenderer;
        private PathRenderer pathRenderer;
        private SizeRenderer sizeRenderer;
        private GroupRenderer groupRenderer;
        private JTree renderTree;

        private TreeNodeRenderer(TreeStep owner)
        {
            this.owner = owner;

            HeapWalkerView context = getContext();

            nodeRenderer = new NodeRenderer(context, this);

            containerRenderer = new ContainerRenderer(context, this);
            containerRenderer.setListMode(true);

            valueRenderer = new ValueRenderer(context, this);

            pathRenderer = new PathRenderer(context);

            sizeRenderer = new SizeRenderer();

            groupRenderer = new GroupRenderer();

            renderTree = new JTree();
        }

        @Override
        public boolean isListRendering()
        {
            return true;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean
                isSelected, boolean cellHasFocus)
        {
            // Read from the owner on each call. With no source, the node renderer keeps whatever
            // model it had before.
            TreeNodeSource source = owner.getTreeSource();
            if (source != null)
            {
                nodeRenderer.setModel(source.getModel());
            }

            TreeCellRenderer renderer;
            // The checks run in order, so the first matching class decides, and any unmatched node
            // falls back to nodeRenderer.
            if (value instanceof ContainerNode)
            {
                renderer = containerRenderer;
            } 

            else if (value instanceof ValueNode)
            {
                if (source != null)
                {
                    // With a tree source, the list index decides: object rows use the node
                    // renderer, and other rows use the value renderer with that row's attribute.
                    // Without a source, every ValueNode uses the value renderer.
                    if (source.isObjectRow(index))
                    {
                        renderer = nodeRenderer;
                    } 

                    else
                    {
                        valueRenderer.setAttribute(source.getRowAttribute(index));
                        renderer = valueRenderer;
                    }
                } 

                else
                {
                    renderer = valueRenderer;
                }
            } 

            else if (value instanceof PathNode)
            {
                renderer = pathRenderer;
            } 

            else if (value instanceof SizeNode)
            {
                renderer = sizeRenderer;
            }

            else if (value instanceof ReferenceMessageNode)
            {
                renderer = groupRenderer;
            }

            else
            {
                renderer = nodeRenderer;
            }

            // Each cell is drawn as a collapsed leaf whose tree row equals the list index, with
            // the list's focus flag passed on as tree focus.
            return renderer.getTreeCellRendererComponent(renderTree, value,
                    isSelected, false, true,
                    index, cellHasFocus);
        }
    }

    /**
     * Adds to a step panel either a combo box of items or, when there is at most one item, a plain
     * label. A scrolling list follows, showing the entries itemsFor returns for the chosen item.
     * Subclasses decide what the entries are and how each item is written to HTML.
     */
    public abstract class ItemSelector
    {
        private String itemLabel;
        private ComboBoxUtils<Object> itemCombo;
        private JList<Object> itemList;

        protected ItemSelector(JPanel panel, String itemLabel, List<?> items, String comboLabel)
        {
            // The field keeps comboLabel, which the single-item HTML row prints; the combo
            // renderer below uses the itemLabel parameter instead.
            this.itemLabel = comboLabel;

            itemList = createItemList(createCellRenderer());
            // The list starts with the first item's entries. With no items, both the list and the
            // combo stay empty.
            if (items.size() > 0)
            {
                itemList.setListData(itemsFor(items.get(0)));
            }
            itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            final FlatScrollPane scrollPane = new FlatScrollPane(itemList);

            // Passing true only for a single item lets that list shrink to its entry count, up to
            // three rows; with several items it stays three rows tall.
            sizeListPane(itemList, scrollPane, items.size() == 1);

            itemCombo = new ComboBoxUtils<Object>(items.toArray());
            itemCombo.setRenderer(new StyledListCellRenderer()
            {
                @Override
                protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
                {
                    clearStyleRanges();
                    // Each entry is labelled through formatItemLabel with its 1-based position
                    // from indexOf, so equal items share the first matching number. Example: the
                    // third item is shown as the label followed by " 3".
                    StyledLabelBuilder.setStyledText(this, formatItemLabel(itemLabel,
                            items.indexOf(value) + 1, value) + " ");
                }
            });

            itemCombo.setBackground(panel.getBackground());
            // Switching items clears the selection and scrolls to the top before swapping the
            // data. The pane is then resized and the panel revalidated so the new height takes
            // effect.
            itemCombo.addActionListener(e ->
            {
                Object selectedItem = itemCombo.getSelectedItem();
                Object[] itemsForSelection = itemsFor(selectedItem);

                itemList.clearSelection();
                itemList.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
                itemList.setListData(itemsForSelection);
                sizeListPane(itemList, scrollPane, itemCombo.getItemCount() == 1);
                panel.revalidate();
            });

            // With zero or one item the combo is built but never added, and only comboLabel is
            // shown.
            if (items.size() <= 1)
            {
                panel.add(new JLabel(comboLabel), "newline");
            } 

            else
            {
                panel.add(itemCombo, "newline");
            }

            panel.add(scrollPane, "growx");
        }

        protected String formatItemLabel(String itemLabel, int count, Object item)
        {
            return itemLabel + " " + (count);
        }

        protected ListCellRenderer createCellRenderer()
        {
            return new StyledEntryRenderer();
        }

        /**
         * A StyledEntryRenderer is paired with a StyledEntryList; any other renderer is set on a
         * plain JList.
         */
        protected JList<Object> createItemList(ListCellRenderer renderer)
        {
            JList<Object> list;
            if (renderer instanceof StyledEntryRenderer)
            {
                list = new StyledEntryList<>();
            } else
            {
                list = new JList<Object>();
            }
            list.setCellRenderer(renderer);
            return list;
        }

        protected abstract Object[] itemsFor(Object selectedInstance);

        protected abstract void writeItem(Object item, PrintWriter pw,
                                          File directory);

        /**
         * With one item, writes a single row holding the stored label and the item. Otherwise it
         * writes one row per item, taking the label text from the combo renderer's component drawn
         * against a throwaway JList, so the HTML matches the combo's text. That component must be
         * a JLabel for the cast.
         */
        public void writeItemsHtml(PrintWriter pw, File directory)
        {
            pw.print("<table border=\"0\" cellpadding=\"0\">\n");

            int itemCount = itemCombo.getItemCount();
            if (itemCount == 1)
            {
                pw.print("<tr><td valign=\"top\">");
                pw.print(itemLabel);
                pw.print("&nbsp;</td><td>");
                writeItem(itemCombo.getItemAt(0), pw, directory);
                pw.print("</td></tr>\n");
            } 

            else
            {
                JList<Object> tempList = new JList<Object>();
                for (int i = 0; i < itemCount; i++)
                {
                    Object item = itemCombo.getItemAt(i);

                    pw.print("<tr><td valign=\"top\">");

                    ListCellRenderer renderer = itemCombo.getRenderer();
                    JLabel label = (JLabel) renderer.getListCellRendererComponent(tempList,
                            item, i, false, false);
                    HtmlUtil.writeLabelText(label, pw);

                    pw.print(":</td><td>");

                    writeItem(item, pw, directory);

                    pw.print("</td></tr>\n");
                }
            }

            pw.print("</table>\n");
        }
    }

    /**
     * A selector whose entries are tree nodes from nodesFor, drawn with TreeNodeRenderer both in
     * the list and in HTML. The optional tree source lets that renderer tell object rows from
     * value rows by index.
     */
    public abstract class TreeStep extends ItemSelector
    {
        private TreeNodeSource treeSource;

        public TreeStep(JPanel panel, List<?> items, String label)
        {
            this(panel, items, label, null);
        }

        public TreeStep(JPanel panel, List<?> items, String label, TreeNodeSource treeSource)
        {
            // The label serves as the combo's item prefix and, with a colon appended, as the
            // single-item label.
            super(panel, label, items, label + ':');
            this.treeSource = treeSource;
        }

        public TreeNodeSource getTreeSource()
        {
            return treeSource;
        }

        protected abstract List<? extends DefaultMutableTreeNode> nodesFor(Object selectedInstance);

        @Override
        protected Object[] itemsFor(Object selectedInstance)
        {
            return nodesFor(selectedInstance).toArray();
        }

        @Override
        protected void writeItem(Object item, PrintWriter pw,
                                 File directory)
        {
            // A fresh renderer is used on each call, with indices counted from 0 in node order, as
            // in the list. Only JLabel and JPanel components are written; other component types
            // produce no output.
            TreeNodeRenderer renderer = new TreeNodeRenderer(this);

            JList<Object> tempList = new JList<Object>();
            int index = 0;
            for (DefaultMutableTreeNode node : nodesFor(item))
            {
                Component component = 
                        renderer.getListCellRendererComponent(tempList, node, index++, false, false);
                if (component instanceof JLabel)
                {
                    HtmlUtil.writeLabel(pw, (JLabel) component, directory);
                } else if (component instanceof JPanel)
                {
                    HtmlUtil.writePanel(pw, (JPanel) component, directory);
                }
            }
        }

        @Override
        protected ListCellRenderer createCellRenderer()
        {
            return new TreeNodeRenderer(this);
        }
    }
}
