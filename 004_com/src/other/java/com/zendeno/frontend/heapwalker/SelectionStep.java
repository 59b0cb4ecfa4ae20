/*
 * Abstract base for one step in the heap walker's chain of object-set selections. Each step stores
 * its stats, title, number and active flag. It renders itself as a Swing panel with a back link,
 * as an HTML table row and as a JDOM element, and leaves the summary, the details and the XML name
 * to subclasses. The inner ItemSelector and TreeItemSelector build a combo-and-list widget inside
 * a step panel for choosing an item and listing its children. SelectionTreeRenderer picks a tree
 * cell renderer for each node shown in that list. setStepNumber must be called before
 * createStepPanel or writeHtmlRow, since both print the number.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.ThemedScrollPane;
import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.list.StyledItemList;
import com.welneria.framework.gui.list.StyledItemRenderer;
import com.welneria.framework.html.HtmlExport;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.config.results.InspectionResult;
import com.zendeno.core.config.results.ObjectListResult;
import com.zendeno.frontend.tree.legend.PropertyHolder;
import com.zendeno.frontend.references.PathFilter;
import com.zendeno.frontend.heapwalker.outgoing.ChildDataModel;
import com.zendeno.frontend.ui.heapwalker.views.references.outgoing.ContentNode;
import com.zendeno.frontend.ui.heapwalker.views.references.outgoing.ContentNodeRenderer;
import com.zendeno.frontend.ui.heapwalker.views.references.outgoing.ExcludedReferenceRenderer;
import com.zendeno.frontend.ui.heapwalker.views.references.outgoing.FieldNode;
import com.zendeno.frontend.heapwalker.outgoing.FieldNodeRenderer;
import com.zendeno.frontend.heapwalker.outgoing.LegendRenderer;
import com.zendeno.frontend.heapwalker.outgoing.OutgoingReferenceNode;
import com.zendeno.frontend.heapwalker.outgoing.PrimitiveChunkNode;
import com.zendeno.frontend.heapwalker.outgoing.PrimitiveChunkRenderer;
import com.zendeno.frontend.heapwalker.outgoing.TextNode;
import com.zendeno.frontend.ui.heapwalker.views.references.treeview.TextNodeRenderer;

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

import static com.welneria.framework.gui.GuiUtils.getPanelBackground;
import static com.zendeno.frontend.Messages.getMessage;

public abstract class SelectionStep
{
  private HeapWalkerView context;
  private String title;
  private String description = "";
  private int stepNumber;
  private boolean active = false;
  private ObjectListResult stats;
  private JLabel titleLabel;
  /**
   * Caps the preferred width of panes built by createHtmlPane.
   */
  private static final int MAX_WIDTH = 600;
  /**
   * Caps the preferred height of createHtmlPane panes, measured in text rows.
   */
  private static final int MAX_VISIBLE_ROWS = 5;

  /**
   * Escapes the text and wraps it in pre tags so its line breaks and spacing survive. The scroll
   * pane is sized to the content plus 4 px, capped at MAX_WIDTH and MAX_VISIBLE_ROWS. For example,
   * with a 16 px row and 800x200 content the size is 600x84.
   */
  public static JScrollPane createHtmlPane(String html) {
    HtmlTextPane classesLabel = new HtmlTextPane("<pre>" + HtmlExport.escape(html, false, false) + "</pre>");
    JScrollPane classesScrollPane = new ThemedScrollPane(classesLabel);
    classesScrollPane.getViewport().setBackground(getPanelBackground());
    int rowHeight = classesLabel.getScrollableUnitIncrement(new Rectangle(), SwingConstants.VERTICAL, 1);
    // When the pane reports no unit increment, the height of a one-space JLabel plus 2 px is used
    // as the row height.
    if (rowHeight == 0) {
      rowHeight = new JLabel(" ").getPreferredSize().height + 2;
    }
    Dimension dimension = classesLabel.getPreferredSize();
    classesScrollPane.setPreferredSize(new Dimension(Math.min(dimension.width + 4, MAX_WIDTH), Math.min(dimension.height + 4, rowHeight * MAX_VISIBLE_ROWS + 4)));
    return classesScrollPane;
  }

  public SelectionStep(HeapWalkerView context) {
    this.context = context;
  }

  public ObjectListResult getStats() {
    return stats;
  }

  /**
   * Empty hook that subclasses override to react to a new inspection result.
   */
  public void onUpdate(InspectionResult result) {
  }

  public void setStats(ObjectListResult stats) {
    this.stats = stats;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;

    // titleLabel exists only after createStepPanel has run. Before that, the title is only stored
    // and is picked up when the panel is built.
    if (titleLabel != null) {
      titleLabel.setText(title);
    }
  }

  public String getDescription() {
    return description;
  }

  /**
   * In this class only getDescription reads this value.
   */
  public void setDescription(String description) {
    this.description = description;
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

  /**
   * Empty hook that subclasses override.
   */
  public void reset() {
  }

  /**
   * The first row holds the "step N" back link, the summary and the subclass details. The title
   * follows on its own spanning row. titleLabel is replaced on each call, so setTitle only updates
   * the most recently built panel.
   */
  public JPanel createStepPanel() {
    JPanel panel = new JPanel(new MigLayout("", "[][grow]"));
    panel.setBackground(getPanelBackground());
    panel.add(new HyperlinkButton(getMessage("selection.step.0.link.label", stepNumber), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        SelectionStep.this.goBack();
      }
    }));
    panel.add(new JLabel(getSummaryText()));
    addDetails(panel);
    titleLabel = new JLabel(title);
    panel.add(titleLabel, "newline unrel, spanx");

    // SelectionStepsPanel stacks the newest panel on top, so this separator, at the bottom of
    // every step after the first, divides it from the older step below.
    if (stepNumber > 1) {
      panel.add(new JSeparator(), "newline, spanx");
    }
    return panel;
  }

  /**
   * Walks back from the end of the navigation steps to the most recent ProbeContext, or to the
   * start if there is none. It then searches forward and selects the entry after this step's set.
   * Because next after previous returns the same element, the forward search begins with the probe
   * context itself, and every entry from there on is cast to SetStep. For example, with [P, S1,
   * S2] and stats matching S1, S2 is selected; with stats null, step is P and S1 is selected.
   */
  protected void goBack() {
    ContentElement panel = context.getNavigationPanel();
    List steps = panel.getSteps();
    ListIterator iterator = steps.listIterator(steps.size());
    // walk back to the most recent probe context, then search forward for this step's set
    while (iterator.hasPrevious()) {
      Object previousObject = iterator.previous();

      if (previousObject instanceof ProbeContext) {
        break;
      }
    }
    SetStep step = null;
    if (stats != null) {
      // Matches by identity of the stats object, not by equal contents.
      while (iterator.hasNext()) {
        SetStep setStep = (SetStep)iterator.next();
        if (setStep.getStats() == stats) {
          step = setStep;
          break;
        }
      }
    } else {
      if (iterator.hasNext()) {
        step = (SetStep)iterator.next();
      }
    }
    // If the matched step is the last entry, nothing is selected, but the panel is still refreshed
    // and the toolbar updated.
    if (step != null) {
      if (iterator.hasNext()) {
        panel.selectStep((SetStep)iterator.next());
      }
      panel.refresh();
      context.getParentView().getToolbar().update();
    }
  }

  /**
   * Writes one two-column row: the bold step label, then the summary, a line break and the
   * subclass details.
   */
  public void writeHtmlRow(PrintWriter out, File exportDirectory) {
    out.print("<tr><td valign=\"top\">");
    out.print("<b>" + getMessage("selection.step.0.link.label", stepNumber) + "</b>");
    out.print("</td><td>");
    out.print(getSummaryText());
    out.print("<br />");
    writeDetailsHtml(out, exportDirectory);
    out.print("</td></tr>\n");
  }

  protected abstract String getSummaryText();

  protected abstract void addDetails(JPanel p0);

  protected abstract void writeDetailsHtml(PrintWriter p0, File p1);

  protected abstract String getXmlName();

  /**
   * Requires stats to be set, because addStatsAttributes dereferences it. The stats attributes are
   * written before any extra attributes from subclasses.
   */
  public Element toElement() {
    Element element = new Element(getXmlName());
    addStatsAttributes(element);
    addExtraAttributes(element);
    return element;
  }

  protected void addStatsAttributes(Element element) {
    element.setAttribute("instanceCount", String.valueOf(stats.getInstanceCount()));
    element.setAttribute("instanceSize", String.valueOf(stats.getInstanceSize()));
    long retainedSize = stats.getRetainedSize();
    // Retained and deep sizes are written only when positive, so a zero or negative value leaves
    // the attribute out.
    if (retainedSize > 0L) {
      element.setAttribute("retainedSize", String.valueOf(retainedSize));
    }
    long deepSize = stats.getDeepSize();
    if (deepSize > 0L) {
      element.setAttribute("deepSize", String.valueOf(deepSize));
    }
  }

  /**
   * Empty hook where subclasses add their own attributes.
   */
  protected void addExtraAttributes(Element element) {
  }

  protected void addItemsTo(List<? extends PropertyHolder> items, Element element) {
    for (PropertyHolder item : items) {
      addItemElement(item, element);
    }
  }

  /**
   * The LinkedHashMap keeps the order in which the item fills its attributes, so they appear in
   * that order on the child element.
   */
  protected void addItemElement(PropertyHolder item, Element element) {
    Element childElement = new Element(item.getElementName());
    Map<String, String> itemAttributes = new LinkedHashMap<String, String>();
    item.fillAttributes(itemAttributes);
    addAttributes(itemAttributes, childElement);
    element.addContent(childElement);
  }

  protected void addAttributes(Map<String, String> itemAttributes, Element element) {
    for (Map.Entry<String, String> entry : itemAttributes.entrySet()) {
      String value = entry.getValue();
      element.setAttribute(entry.getKey(), value);
    }
  }

  public HeapWalkerView getContext() {
    return context;
  }

  /**
   * Sizes the pane for at most 3 rows, plus 4 px. With sizeToContents, a shorter list gets fewer
   * rows. For example, with an 18 px row and 2 items the height is 40, and 58 without
   * sizeToContents; an empty list with sizeToContents gets only 4 px. Width is the list width plus
   * 20, and horizontal scrolling is turned off.
   */
  protected void sizeListPane(JList list, JScrollPane pane, boolean sizeToContents) {
    int rowHeight = list.getScrollableUnitIncrement(new Rectangle(), SwingConstants.VERTICAL, 1);
    if (rowHeight == 0) {
      rowHeight = new JLabel(" ").getPreferredSize().height + 2;
    }
    int maxVisibleRows;
    if (sizeToContents) {
      maxVisibleRows = Math.min(list.getModel().getSize(), 3);
    } else {
      maxVisibleRows = 3;
    }
    pane.setPreferredSize(new Dimension(list.getPreferredSize().width + 20, rowHeight * maxVisibleRows + 4));
    pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  }

  /**
   * Lets tree cell renderers draw the nodes of a JList by passing one shared JTree as their tree
   * argument. It also serves as the ChildDataModel given to several of those renderers, and it
   * always reports enabled.
   */
  private class SelectionTreeRenderer implements ChildDataModel, ListCellRenderer
  {
    private TreeItemSelector selector;
    private ExcludedReferenceRenderer rowRenderer;
    private ContentNodeRenderer tableRenderer;
    private LegendRenderer itemRenderer;
    private FieldNodeRenderer emptyRenderer;
    private PrimitiveChunkRenderer objectRenderer;
    private TextNodeRenderer pathRenderer;
    private JTree tree;

    private SelectionTreeRenderer(TreeItemSelector selector) {
      this.selector = selector;
      HeapWalkerView context = getContext();
      rowRenderer = new ExcludedReferenceRenderer(context, this);
      tableRenderer = new ContentNodeRenderer(context, this);
      tableRenderer.setListMode(true);
      itemRenderer = new LegendRenderer(context, this);
      emptyRenderer = new FieldNodeRenderer(context);
      objectRenderer = new PrimitiveChunkRenderer();
      pathRenderer = new TextNodeRenderer();
      tree = new JTree();
    }

    @Override
    public boolean isEnabled() {
      return true;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object node, int index, boolean selected, boolean hasFocus) {
      TreeCellRenderer renderer;
      PathFilter treeSource = selector.getTreeSource();
      if (treeSource != null) {
        rowRenderer.setFilterActive(treeSource.isEnabled());
      }
      if (node instanceof ContentNode) {
        renderer = tableRenderer;
      } else if (node instanceof OutgoingReferenceNode) {
        if (treeSource != null) {
          if (treeSource.isExcluded(index)) {
            renderer = rowRenderer;
          } else {
            itemRenderer.setExpandHintVisible(treeSource.accepts(index));
            renderer = itemRenderer;
          }
        } else {
          renderer = itemRenderer;
        }
      } else if (node instanceof FieldNode) {
        renderer = emptyRenderer;
      } else if (node instanceof PrimitiveChunkNode) {
        renderer = objectRenderer;
      } else if (node instanceof TextNode) {
        renderer = pathRenderer;
      } else {
        renderer = rowRenderer;
      }
      // Each cell is drawn as a collapsed leaf, with the list index as the row.
      return renderer.getTreeCellRendererComponent(tree, node, selected, false, true, index, hasFocus);

    }
  }

  /**
   * Maps each item to a list of tree nodes through getNodes. The description also serves as the
   * label, with a colon appended. The optional PathFilter controls how outgoing-reference nodes
   * are drawn.
   */
  public abstract class TreeItemSelector extends SelectionStep.ItemSelector
  {
    private PathFilter treeSource;

    public TreeItemSelector(JPanel ancestor, List<?> items, String description) {
      this(ancestor, items, description, null);
    }

    public TreeItemSelector(JPanel ancestor, List<?> items, String description, PathFilter treeSelector) {
      super(ancestor, description, items, description + ":");
      treeSource = treeSelector;
    }

    public PathFilter getTreeSource() {
      return treeSource;
    }

    protected abstract List<? extends DefaultMutableTreeNode> getNodes(Object p0);

    @Override
    protected Object[] getChildItems(Object item) {
      return getNodes(item).toArray();
    }

    /**
     * Renders each node with a fresh renderer and a throwaway JList, then writes the result as a
     * label or a panel; other component types are skipped. The running index matches the list
     * index the PathFilter is queried with.
     */
    @Override
    protected void writeItemHtml(Object item, PrintWriter out, File exportDirectory) {
      SelectionTreeRenderer renderer = new SelectionStep.SelectionTreeRenderer(this);
      JList list = new JList();
      int index = 0;
      for (DefaultMutableTreeNode node : getNodes(item)) {
        Component component = renderer.getListCellRendererComponent(list, node, index++, false, false);
        if (component instanceof JLabel) {
          HtmlExport.writeLabel(out, (JLabel)component, exportDirectory);
        } else if (component instanceof JPanel) {
          HtmlExport.writePanel(out, (JPanel)component, exportDirectory);
        }
      }
    }

    @Override
    protected ListCellRenderer createRenderer() {
      return new SelectionTreeRenderer(this);
    }
  }

  /**
   * Builds a combo box of items and a list of the selected item's children, and adds both to the
   * ancestor panel. The constructor calls the overridable createRenderer and getChildItems, which
   * run before any subclass constructor body, so subclass fields such as TreeItemSelector's
   * treeSource are still unset at that point.
   */
  public abstract class ItemSelector {
    private TypedComboBox<Object> itemCombo;
    private JList<Object> itemList;
    private String label;

    protected ItemSelector(final JPanel ancestor, final String description, final List<?> items, String label) {
      this.label = label;
      itemList = createList(createRenderer());
      // With an empty item list, the child list stays empty.
      if (items.size() > 0) {
        itemList.setListData(getChildItems(items.get(0)));
      }
      itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      final ThemedScrollPane scrollPane = new ThemedScrollPane(itemList);
      // The pane shrinks to its content only when there is exactly one item.
      sizeListPane(itemList, scrollPane, items.size() == 1);

      itemCombo = new TypedComboBox<Object>(items.toArray());
      itemCombo.setRenderer(new StyledListCellRenderer() {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          clearStyleRanges();
          // items.indexOf plus one gives a 1-based number, so the first item is labelled
          // "description 1".
          int i = items.indexOf(value);
          StyledLabelBuilder.setStyledText(this, formatItemLabel(description, i + 1, value) + " ");
        }
      });
      itemCombo.setBackground(ancestor.getBackground());
      // When the combo selection changes, the list's selection is cleared, it scrolls to the top,
      // the new children are loaded and the pane is resized. The ancestor is revalidated because
      // the pane's preferred size may have changed.
      itemCombo.addActionListener(e -> {
        Object[] childItems = getChildItems(itemCombo.getSelectedItem());
        itemList.clearSelection();
        itemList.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        itemList.setListData(childItems);
        sizeListPane(itemList, scrollPane, itemCombo.getItemCount() == 1);
        ancestor.revalidate();
      });
      // With zero or one item, a plain label replaces the combo. The combo is still built, because
      // writeHtml reads its items.
      if (items.size() <= 1) {
        ancestor.add(new JLabel(label), "newline");
      } else {
        ancestor.add(itemCombo, "newline");
      }
      ancestor.add(scrollPane, "growx");
    }

    protected String formatItemLabel(String description, int i, Object item) {
      return description + " " + i;
    }

    protected ListCellRenderer createRenderer() {
      return new StyledItemRenderer();
    }

    /**
     * A StyledItemRenderer gets a StyledItemList; any other renderer gets a plain JList.
     */
    protected JList<Object> createList(ListCellRenderer renderer) {
      JList list;
      if (renderer instanceof StyledItemRenderer) {
        list = new StyledItemList();
      } else {
        list = new JList();
      }
      list.setCellRenderer(renderer);
      return list;
    }

    protected abstract Object[] getChildItems(Object p0);

    protected abstract void writeItemHtml(Object p0, PrintWriter p1, File p2);

    /**
     * With exactly one item, the stored label heads the row. Otherwise each row is headed by the
     * text the combo's renderer produces for that item, and the cast relies on that renderer
     * returning a JLabel. With no items, the loop runs zero times and an empty table is written.
     */
    public void writeHtml(PrintWriter out, File exportDirectory) {
      out.print("<table border=\"0\" cellpadding=\"0\">\n");
      int size = itemCombo.getItemCount();
      if (size == 1) {
        out.print("<tr><td valign=\"top\">");
        out.print(label);
        out.print("&nbsp;</td><td>");
        Object item = itemCombo.getItemAt(0);
        writeItemHtml(item, out, exportDirectory);
        out.print("</td></tr>\n");
      } else {
        JList list = new JList();
        for (int i = 0; i < size; i++) {
          Object item = itemCombo.getItemAt(i);
          out.print("<tr><td valign=\"top\">");
          JLabel label = (JLabel)itemCombo.getRenderer().getListCellRendererComponent(list, item, i, false, false);
          HtmlExport.writeLabelText(label, out);
          out.print(":</td><td>");
          writeItemHtml(item, out, exportDirectory);
          out.print("</td></tr>\n");
        }
      }
      out.print("</table>\n");
    }
  }
}
