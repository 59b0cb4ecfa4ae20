/*
 * Base for one step in the heap walker's chain of selections. Each step keeps the HeapDumpSetData
 * it selected, its number and a summary text, and presents itself as a Swing panel, an HTML table
 * row and an XML element. createPanel, writeHtml and toXml fix the shared frame and call the
 * subclass hooks getStepName, fillPanel, writeDetails, getXmlName and addDetailsXml to fill it.
 * goToStep searches the undo manager's edit list for the edit belonging to this step and undoes
 * back to it. The inner ItemSelector and TreeItemSelector add a combo box and list for picking
 * sub-items and export them to HTML, and TreeNodeRenderer draws tree nodes in those lists with the
 * renderer that matches each node type.
 */
package com.zendeno.frontend.heap.selection;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.ItemList;
import com.welneria.framework.gui.quicksearch.ItemListRenderer;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.heap.selection.reference.graph.GraphContext;
import com.zendeno.frontend.heapwalker.tree.CutoffTreeCellRenderer;
import com.zendeno.frontend.graph.tree.ObjectCellRenderer;
import com.zendeno.frontend.graph.tree.ObjectFieldRenderer;
import com.zendeno.frontend.graph.tree.OutgoingReferenceNode;
import com.zendeno.frontend.graph.tree.PrimitiveArrayNode;
import com.zendeno.frontend.graph.tree.PrimitiveArrayRenderer;
import com.zendeno.frontend.graph.tree.PrimitiveDataNode;
import com.zendeno.frontend.heap.selection.reference.graph.tree.ReferenceCellRenderer;
import com.zendeno.frontend.graph.tree.ReferenceNode;
import com.zendeno.frontend.graph.tree.ReferenceTreeRenderer2;
import com.zendeno.frontend.graph.tree.Selectable;
import com.zendeno.frontend.graph.tree.TextLeafNode;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Element;

public abstract class SelectionStep {
  /**
   * Shared with TreeNodeRenderer for its cell renderers and used by goToStep to reach the undo
   * manager and the heap walker.
   */
  private DescriptionContext context;
  private String summaryText;

  /**
   * Escapes the text, wraps it in a pre block and caps the preferred size. For example, with
   * content measuring 800 by 300 and a row height of 16, the width is min(804, 600) = 600 and the
   * height is min(304, 5 * 16 + 4) = 84, so scrolling starts after five rows.
   */
  public static JScrollPane createPreformattedPane(String text) {
    HtmlLabel label = new HtmlLabel("<pre>" + ExportUtils.escapeHtml(text, false, false) + "</pre>");
    JScrollPane pane = new ScrollPane(label);
    pane.getViewport().setBackground(SwingUtils.getControlBackgroundColor());

    Dimension preferredSize = label.getPreferredSize();
    // The scrollable unit increment serves as the row height; when it is 0, the height of a
    // one-space label plus 2 is used instead.
    int rowHeight = label.getScrollableUnitIncrement(new Rectangle(0, 0), SwingConstants.VERTICAL, 1);
    if (rowHeight == 0)
      rowHeight = new JLabel(" ").getPreferredSize().height + 2;

    preferredSize = new Dimension(Math.min(preferredSize.width + 4, MAX_PANE_WIDTH), Math.min(preferredSize.height + 4, MAX_VISIBLE_ROWS * rowHeight + 4));
    pane.setPreferredSize(preferredSize);

    return pane;
  }

  private final static int MAX_PANE_WIDTH = 600;
  private final static int MAX_VISIBLE_ROWS = 5;

  private String hint = "";
  /**
   * Set by SelectionStepsPanel.addStep to the number of existing steps plus one, before
   * createPanel uses it in the link label.
   */
  private int stepNumber;
  private boolean active = false;
  private HeapDumpSetData selection;
  /**
   * Null until createPanel runs; setSummaryText updates it only after that, and createPanel picks
   * up any text stored earlier.
   */
  private JLabel summaryLabel;

  public SelectionStep(DescriptionContext context) {
    this.context = context;
  }

  public HeapDumpSetData getSelection() {
    return selection;
  }

  /**
   * Hook with no default effect; subclasses override it to apply their settings to the dump
   * collection.
   */
  public void applyOptions(HeapDumpSetCollection dump) {
  }

  public void setSelection(HeapDumpSetData selection) {
    this.selection = selection;
  }

  public String getSummaryText() {
    return summaryText;
  }

  public void setSummaryText(String summaryText) {
    this.summaryText = summaryText;
    if (summaryLabel != null)
      summaryLabel.setText(summaryText);
  }

  public String getHint() {
    return hint;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public void setStepNumber(int stepNumber) {
    this.stepNumber = stepNumber;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void refresh() {
  }

  /**
   * Lays out a two-column row with a numbered link that calls goToStep, then the step name, then
   * the subclass contents from fillPanel, and finally the summary on its own full-width row.
   */
  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("", "[][grow]"));
    panel.setBackground(SwingUtils.getControlBackgroundColor());
    panel.add(new HyperlinkButton(HeapWalkerMessages.getString("selection.step.0.link.label", stepNumber), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        goToStep();
      }
    }));

    panel.add(new JLabel(getStepName()));

    fillPanel(panel);

    summaryLabel = new JLabel(summaryText);
    panel.add(summaryLabel, "newline unrel, spanx");
    // Steps are added at the top of SelectionStepsPanel, so each step after the first gets a
    // separator below it that divides it from the older step underneath; step 1 sits at the bottom
    // and gets none.
    if (stepNumber > 1)
      panel.add(new JSeparator(), "newline, spanx");
    return panel;
  }

  /**
   * Walks backwards from the end of the edit list to the most recent OverviewEdit. After the break
   * the cursor sits just before that edit, so the next call to next() returns the OverviewEdit
   * itself. If there is no OverviewEdit, the cursor ends at index 0.
   */
  protected void goToStep() {
    HeapWalkerUndoManager undoManager = context.getUndoManager();
    List<WalkerEdit> edits = undoManager.getEdits();
    ListIterator it = edits.listIterator(edits.size());
    while (it.hasPrevious()) {
      Object edit = it.previous();
      // Edits that are not OverviewEdit instances are only passed over on the way back.
      if (edit instanceof OverviewEdit)
        break;
    }

    // the iterator is now positioned after the last overview edit
    WalkerEdit edit = null;
    if (selection != null) {
      while (it.hasNext()) {
        WalkerEdit candidate = (WalkerEdit) it.next();
        // Matches on identity with this step's selection, not equals; the first match after the
        // cursor wins.
        if (candidate.getSnapshot() == selection) {
          edit = candidate;
          break;
        }
      }
    } else if (it.hasNext()) {
      // Without a selection, the edit taken is the one right at the cursor, which is the
      // OverviewEdit when one was found.
      edit = (WalkerEdit) it.next();
    }

    // If no edit matched, nothing changes. Otherwise any edit that follows the match is handed to
    // addEdit, then undo runs and the heap snapshot view is refreshed.
    if (edit != null) {
      if (it.hasNext())
        undoManager.addEdit((WalkerEdit) it.next());

      undoManager.undo();
      context.getHeapWalker().getHeapSnapshotPanel().updateView();
    }
  }

  /**
   * Writes one table row, with the bold numbered step label in the first cell and the step name, a
   * line break and the subclass details in the second.
   */
  public void writeHtml(PrintWriter out, File exportDir) {
    out.print("<tr><td valign=\"top\">");
    out.print("<b>" + HeapWalkerMessages.getString("selection.step.0.link.label", stepNumber) + "</b>");
    out.print("</td><td>");

    out.print(getStepName());

    out.print("<br />");

    writeDetails(out, exportDir);

    out.print("</td></tr>\n");
  }

  /**
   * Returns the name of the step that is visible in the selection steps panel
   */
  protected abstract String getStepName();

  /**
   * Fills the panel with changing contents of this step.
   *
   * @param panel the panel to be filled
   */
  protected abstract void fillPanel(JPanel panel);

  protected abstract void writeDetails(PrintWriter out, File exportDir);

  protected abstract String getXmlName();

  /**
   * The element is named by the subclass, gets the size statistics as attributes, then any child
   * elements from addDetailsXml.
   */
  public Element toXml() {
    Element element = new Element(getXmlName());
    fillStatistics(element);
    addDetailsXml(element);
    return element;
  }

  /**
   * Requires a non-null selection. The instance count and size are always written, while the
   * retained and deep sizes are written only when greater than zero, so a 0 value leaves the
   * attribute out.
   */
  protected void fillStatistics(Element element) {
    element.setAttribute("instanceCount", String.valueOf(selection.getInstanceCount()));
    element.setAttribute("instanceSize", String.valueOf(selection.getInstanceSize()));
    long retainedSize = selection.getRetainedSize();
    if (retainedSize > 0)
      element.setAttribute("retainedSize", String.valueOf(retainedSize));
    long deepSize = selection.getDeepSize();
    if (deepSize > 0)
      element.setAttribute("deepSize", String.valueOf(deepSize));
  }

  /**
   * Hook with no default content; subclasses override it to add child elements.
   */
  protected void addDetailsXml(Element parent) {
  }

  protected void addAllChildren(List<? extends AttributeProvider> children, Element parent) {
    for (AttributeProvider child : children)
      addChild(child, parent);
  }

  /**
   * The child names its own element and fills a LinkedHashMap, so attributes are copied onto the
   * element in the order the child added them.
   */
  protected void addChild(AttributeProvider child, Element parent) {
    Element element = new Element(child.getElementName());
    Map<String, String> attrs = new LinkedHashMap<String, String>();
    child.addAttributes(attrs);
    addAttributes(attrs, element);
    parent.addContent(element);
  }

  protected void addAttributes(Map<String, String> attrs, Element element) {
    for (Map.Entry<String, String> entry : attrs.entrySet())
      element.setAttribute(entry.getKey(), entry.getValue());
  }

  public DescriptionContext getContext() {
    return context;
  }


  /**
   * Sizes the pane to three rows, or with forceFixedSize to the item count but no more than three.
   * With a row height of 16, one item forced gives 1 * 16 + 4 = 20 and an unforced list gives 52.
   * The extra 20 of width leaves room for the vertical scroll bar, since horizontal scrolling is
   * turned off.
   */
  protected void sizeScrollPane(JList list, JScrollPane scrollPane, boolean forceFixedSize) {
    int rowHeight = list.getScrollableUnitIncrement(new Rectangle(0, 0), SwingConstants.VERTICAL, 1);
    // Same fallback row height as createPreformattedPane when the list reports 0.
    if (rowHeight == 0)
      rowHeight = new JLabel(" ").getPreferredSize().height + 2;
    int maxVisibleRows = forceFixedSize ? Math.min(list.getModel().getSize(), 3) : 3;
    scrollPane.setPreferredSize(new Dimension(list.getPreferredSize().width + 20, maxVisibleRows * rowHeight + 4));
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  }

  /**
   * Adds a component that allows the user to select a sub-item of a step.
   */
  public abstract class ItemSelector {
    /**
     * Holds the sub-items themselves; the list shows the values derived from the selected one
     * through toItems.
     */
    private GenericComboBox<Object> selector;
    private JList<Object> valueList;
    private String label;

    /**
     * The list first shows the values of the first item, and nothing when items is empty. When a
     * single item or none is given, a plain label replaces the combo box on the panel, but the
     * combo box is still created and used by writeItems.
     */
    protected ItemSelector(final JPanel panel, final String prefix, final List<?> items, String label) {
      this.label = label;
      valueList = createList(createRenderer());
      if (items.size() > 0)
        valueList.setListData(toItems(items.get(0)));
      valueList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      final JScrollPane scrollPane = new ScrollPane(valueList);
      // A fixed height is used only when there is exactly one item, so that list is not padded to
      // three rows.
      sizeScrollPane(valueList, scrollPane, items.size() == 1);
      selector = new GenericComboBox<Object>(items.toArray());
      selector.setRenderer(new StyledListCellRenderer() {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          clearStyleRanges();
          // Each entry is shown as the prefix plus its 1-based position, found with indexOf, so
          // equal items all show the number of the first one. For example, prefix "Path" and the
          // second item give "Path 2 ".
          StyledLabelBuilder.setStyledText(this, formatItem(prefix, items.indexOf(value) + 1, value) + " ");
        }
      });
      selector.setBackground(panel.getBackground());
      // Clears the old selection and scrolls to the top before swapping in the new values, then
      // resizes with the same one-item rule and revalidates the panel so the new height takes
      // effect.
      selector.addActionListener(e -> {
        Object[] data = toItems(selector.getSelectedItem());
        valueList.clearSelection();
        valueList.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        valueList.setListData(data);
        sizeScrollPane(valueList, scrollPane, selector.getItemCount() == 1);
        panel.revalidate();
      });
      if (items.size() <= 1) {
        panel.add(new JLabel(label), "newline");
      } else
        panel.add(selector, "newline");
      panel.add(scrollPane, "growx");
    }

    /**
     * The default label ignores the item and uses only the prefix and position.
     */
    protected String formatItem(String prefix, int i, Object item) {
      return prefix + " " + i;
    }

    protected ListCellRenderer createRenderer() {
      return new ItemListRenderer();
    }

    /**
     * An ItemList is created only when the renderer is an ItemListRenderer; any other renderer
     * gets a plain JList.
     */
    protected JList<Object> createList(ListCellRenderer renderer) {
      JList<Object> result;
      if (renderer instanceof ItemListRenderer)
        result = new ItemList<Object>();
      else
        result = new JList<Object>();
      result.setCellRenderer(renderer);
      return result;
    }

    /**
     * Returns an array of items, given an item from the combo box.
     *
     * @param item an item from the item selector
     * @return an array of items to display in the list to the right
     */
    protected abstract Object[] toItems(Object item);

    protected abstract void writeItem(Object value, PrintWriter writer, File imageDirectory);

    /**
     * Exports the items as a borderless HTML table, with one row per combo item and the item
     * values written by the subclass.
     */
    public void writeItems(PrintWriter out, File exportDir) {
      out.print("<table border=\"0\" cellpadding=\"0\">\n");
      int itemCount = selector.getItemCount();
      // A single item is labeled with the selector's label. Several items are each labeled with
      // the text the combo renderer produces, and zero items give an empty table.
      if (itemCount == 1) {
        out.print("<tr><td valign=\"top\">");
        out.print(label);
        out.print("&nbsp;</td><td>");
        writeItem(selector.getItemAt(0), out, exportDir);
        out.print("</td></tr>\n");
      } else {
        // A throwaway list that is passed only so the combo renderer can produce a component; the
        // cast below relies on that renderer returning a JLabel.
        JList list = new JList<>();
        for (int i = 0; i < itemCount; i++) {
          Object item = selector.getItemAt(i);
          out.print("<tr><td valign=\"top\">");
          JLabel label = (JLabel) selector.getRenderer().getListCellRendererComponent(list, item, i, false, false);
          ExportUtils.writeLabelText(label, out);
          out.print(":</td><td>");
          writeItem(item, out, exportDir);
          out.print("</td></tr>\n");
        }
      }
      out.print("</table>\n");
    }
  }

  /**
   * Renders tree nodes in a list with the matching tree cell renderers.
   */
  private class TreeNodeRenderer implements Selectable, ListCellRenderer {
    /**
     * Gives access to the selector's GraphContext, which may be null.
     */
    private TreeItemSelector owner;
    private ObjectCellRenderer objectRenderer;
    private ReferenceCellRenderer referenceRenderer;
    private ReferenceTreeRenderer2 classRenderer;
    private ObjectFieldRenderer arrayRenderer;
    private PrimitiveArrayRenderer fieldRenderer;
    private CutoffTreeCellRenderer nodeRenderer;
    private JTree tree;

    /**
     * All object and reference renderers share this step's context and report through this
     * Selectable, which always answers that it is selectable.
     */
    private TreeNodeRenderer(TreeItemSelector owner) {
      this.owner = owner;
      DescriptionContext context = getContext();
      objectRenderer = new ObjectCellRenderer(context, this);
      referenceRenderer = new ReferenceCellRenderer(context, this);
      referenceRenderer.setShowWeakReferences(true);
      classRenderer = new ReferenceTreeRenderer2(context, this);
      arrayRenderer = new ObjectFieldRenderer(context);
      fieldRenderer = new PrimitiveArrayRenderer();
      nodeRenderer = new CutoffTreeCellRenderer();
      // An unattached tree passed to the tree cell renderers, which need a JTree argument even
      // when drawing into a list.
      tree = new JTree();
    }

    @Override
    public boolean isSelectable() {
      return true;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      TreeCellRenderer renderer;
      GraphContext viewContext = owner.getOwner();
      // The alternate-icon setting is read again from the view context on each call, so changes
      // there show at the next repaint.
      if (viewContext != null)
        objectRenderer.setAlternateIcons(viewContext.useAlternateIcons());
      if (value instanceof ReferenceNode)
        renderer = referenceRenderer;
      else if (value instanceof OutgoingReferenceNode) {
        if (viewContext != null) {
          if (viewContext.isObjectNode(index))
            renderer = objectRenderer;
          else {
            // The reference info for this row index is set just before the class renderer is used,
            // because the same renderer instance serves every row.
            classRenderer.setReferenceInfo(viewContext.getReferenceInfo(index));
            renderer = classRenderer;
          }
        } else
          renderer = classRenderer;
      } else if (value instanceof PrimitiveDataNode)
        renderer = arrayRenderer;
      else if (value instanceof PrimitiveArrayNode)
        renderer = fieldRenderer;
      else if (value instanceof TextLeafNode)
        renderer = nodeRenderer;
      else
        renderer = objectRenderer;
      // Each node is drawn as a collapsed leaf at the list index, with the list's selection and
      // focus passed on as the tree's.
      return renderer.getTreeCellRendererComponent(tree, value, isSelected, false, true, index, cellHasFocus);
    }
  }

  /**
   * An item selector that shows tree nodes.
   */
  public abstract class TreeItemSelector extends ItemSelector {
    /**
     * Optional; when null, the renderer skips alternate icons and the per-row object and reference
     * info.
     */
    private GraphContext owner;

    public TreeItemSelector(JPanel panel, List<?> items, String label) {
      this(panel, items, label, null);
    }

    /**
     * The label serves both as the combo prefix, giving entries like "label 2", and, with a colon
     * appended, as the text shown when there is only one item.
     */
    public TreeItemSelector(JPanel panel, List<?> items, String label, GraphContext owner) {
      super(panel, label, items, label + ":");
      this.owner = owner;
    }

    public GraphContext getOwner() {
      return owner;
    }

    protected abstract List<? extends DefaultMutableTreeNode> getNodes(Object item);

    @Override
    protected Object[] toItems(Object item) {
      return getNodes(item).toArray();
    }

    @Override
    protected void writeItem(Object value, PrintWriter writer, File imageDirectory) {
      // Uses a fresh renderer and counts the index from 0 for each item, matching the row indices
      // the view context sees in the live list. Only JLabel and JPanel components are exported;
      // any other kind is skipped.
      TreeNodeRenderer renderer = new TreeNodeRenderer(this);
      JList list = new JList();
      int index = 0;
      for (DefaultMutableTreeNode node : getNodes(value)) {
        Component component = renderer.getListCellRendererComponent(list, node, index++, false, false);
        if (component instanceof JLabel)
          ExportUtils.writeLabel(writer, (JLabel) component, imageDirectory);
        else if (component instanceof JPanel)
          ExportUtils.writePanel(writer, (JPanel) component, imageDirectory);
      }
    }

    @Override
    protected ListCellRenderer createRenderer() {
      return new TreeNodeRenderer(this);
    }
  }
}
