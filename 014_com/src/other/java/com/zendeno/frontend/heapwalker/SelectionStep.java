/*
 * Base for one step in the heap walker's chain of selections. It holds the step's object set,
 * number, description and note, builds the row panel for the step, and writes the step out as an
 * HTML table row or an XML element; subclasses supply the element name, title, controls and
 * details. The step button rewinds the browsing history to the edit whose command is this step's
 * object set. ItemSelector pairs a combo box of items with a list of the chosen item's expansion,
 * and TreeItemSelector with StepCellRenderer shows tree nodes as list rows by picking a tree cell
 * renderer for each node type.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.quicksearch.ItemRenderer;
import com.welneria.framework.gui.quicksearch.SelectableList;
import com.welneria.framework.html.HtmlExport;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.calltree.FilterNode;
import com.zendeno.frontend.undo.UndoEdit;
import com.zendeno.frontend.pathtogc.PathNodeFilter;
import com.zendeno.frontend.j.c.e.f.g.objects.CutoffCellRenderer;
import com.zendeno.frontend.views.heapwalker.analysis.references.nodes.AttributeNode;
import com.zendeno.frontend.views.heapwalker.analysis.references.nodes.AttributeRenderer;
import com.zendeno.frontend.views.heapwalker.analysis.references.nodes.ClassNode;
import com.zendeno.frontend.views.heapwalker.analysis.references.nodes.ClassRenderer;
import com.zendeno.frontend.heapwalker2.IncomingCellRenderer;
import com.zendeno.frontend.heapwalker2.IncomingReferenceNode;
import com.zendeno.frontend.views.heapwalker.analysis.references.nodes.ModuleRenderer;
import com.zendeno.frontend.views.heapwalker.analysis.references.nodes.NodeRendererContext;
import com.zendeno.frontend.heapwalker2.PlaceholderNode;
import com.zendeno.frontend.heapwalker2.StatusNode;
import com.zendeno.frontend.views.heapwalker.analysis.references.nodes.SummaryRenderer;

import java.awt.Color;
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

public abstract class SelectionStep
{
	private static final int MAX_PREVIEW_WIDTH = 600;
	private static final int MAX_PREVIEW_ROWS = 5;
	private HeapWalker session;
	private String description;
	/**
	 * The message is HTML-escaped inside <pre>. Width is min(preferred + 4, 600) and height is
	 * min(preferred + 4, 5 rows + 4); for example, with an increment of 16 and a preferred size of
	 * 300x200 this gives 304x84, showing about five lines and scrolling the rest.
	 */
	public static JScrollPane createPreviewPane(String message)
	{
		HtmlTextPane textPane = new HtmlTextPane("<pre>" + HtmlExport.escapeText(message, false, false) + "</pre>");
		JScrollPane scrollPane = new JScrollPane(textPane);
		scrollPane.getViewport().setBackground(Color.WHITE);
		int increment = textPane.getScrollableUnitIncrement(new Rectangle(0, 0), SwingConstants.VERTICAL, 1);
		// A zero increment falls back to a one-line label's height plus 2.
		if (increment == 0)
			increment = new JLabel(" ").getPreferredSize().height + 2;
		Dimension size = textPane.getPreferredSize();
		scrollPane.setPreferredSize(new Dimension(Math.min(size.width + 4, MAX_PREVIEW_WIDTH),
				Math.min(size.height + 4, MAX_PREVIEW_ROWS * increment + 4)));
		return scrollPane;
	}

	private String note = "";
	private int stepNumber;
	private boolean active = false;
	/**
	 * Matched by identity in rewindToStep; addAttributes dereferences it, so toXml needs it to be
	 * non-null.
	 */
	private HeapDumpSetData filter;
	/**
	 * Created by createPanel; only the most recently built panel's label follows setDescription.
	 */
	private JLabel label;

	// ================================================================================================================
	// == creation / cleanup

	public SelectionStep(HeapWalker panel)
	{
		this.session = panel;
	}

	// ================================================================================================================
	// == public API

	public HeapDumpSetData getFilter()
	{
		return filter;
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void onFilterApplied(HeapDumpSetCollection filter)
	{
	}

	public void setFilter(HeapDumpSetData command)
	{
		this.filter = command;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
		if (label != null)
			label.setText(description);
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setStepNumber(int stepNumber)
	{
		this.stepNumber = stepNumber;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	protected abstract String getElementName();

	public void reset()
	{
	}

	/**
	 * Two columns hold the step button with the title, then the subclass controls and the
	 * description on its own line; every step after the first ends with a separator.
	 */
	public JPanel createPanel()
	{
		JPanel panel = new JPanel(new MigLayout("", "[][grow]"));
		panel.setBackground(Color.WHITE);

		// The button text uses stepNumber, so setStepNumber must come before createPanel.
		panel.add(new ActionButton("Selection step " + stepNumber + " :", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				rewindToStep();
			}
		}));
		panel.add(new JLabel(getTitle()));

		buildControls(panel);

		label = new JLabel(description);
		panel.add(label, "newline unrel, spanx");

		if (stepNumber > 1)
			panel.add(new JSeparator(), "newline, spanx");

		return panel;
	}

	protected abstract void buildControls(JPanel panel);

	protected abstract String getTitle();

	protected abstract void writeDetails(PrintWriter writer, File baseDir);

	/**
	 * Rewinds the history so that this step's selection becomes current again, by undoing back
	 * past the edit that created it.
	 */
	protected void rewindToStep()
	{
		HeapWalkerHistory history = session.getSelectionTools();
		List steps = history.getEditsToUndo();

		// skip to overview edit
		ListIterator iter = steps.listIterator(steps.size());
		// Walks back from the end of the list until an OverviewEdit is returned; the cursor then
		// sits just before it, so the next call to next() yields that OverviewEdit. Without one,
		// the cursor reaches the start.
		while (iter.hasPrevious() && !(iter.previous() instanceof OverviewEdit))
			;

		// skip to filter change that matches filter
		SnapshotUndoableAction restore = null;
		// Forward from the cursor, the first edit whose command is this exact object set is
		// chosen. With a null filter, the edit at the cursor is chosen (the OverviewEdit, when one
		// exists).
		if (filter != null)
		{
			while (iter.hasNext())
			{
				SnapshotUndoableAction edit = (SnapshotUndoableAction) iter.next();
				if (edit.getCommand() == filter)
				{
					restore = edit;
					break;
				}
			}
		}
		else if (iter.hasNext())
			restore = (SnapshotUndoableAction) iter.next();

		if (restore != null)
		{
			// Example: with edits [Overview, S1(A), S2(B), S3] and filter B, the search matches
			// S2, undoTo goes to S3, and the following undo is applied; nothing happens when
			// nothing matched.
			if (iter.hasNext())
				history.undoTo((UndoEdit) iter.next());

			// undo filter change
			history.undo();
			// The step panels are laid out again because the undo changed the steps.
			session.getViewCard().getSelectionSteps().layoutPanels();
		}
	}

	/**
	 * Writes one table row only; the caller must open and close the surrounding table.
	 */
	public void writeHtml(PrintWriter writer, File baseDir)
	{
		writer.print("<tr><td valign=\"top\">");
		writer.print("<b>Selection step " + stepNumber + " :</b>");
		writer.print("</td><td>");
		writer.print(getTitle());
		writer.print("<br />");
		writeDetails(writer, baseDir);
		writer.print("</td></tr>\n");
	}

	/**
	 * Attributes are written first, then children; subclasses add children by overriding
	 * addChildElements.
	 */
	public Element toXml()
	{
		Element root = new Element(getElementName());
		addAttributes(root);
		addChildElements(root);
		return root;
	}

	protected void addAttributes(Element root)
	{
		root.setAttribute("instanceCount", String.valueOf(filter.getInstanceCount()));
		root.setAttribute("instanceSize", String.valueOf(filter.getInstanceSize()));
		long retainedSize = filter.getRetainedSize();
		// Retained and deep sizes are written only when positive, so zero or negative values
		// produce no attribute.
		if (retainedSize > 0)
			root.setAttribute("retainedSize", String.valueOf(retainedSize));
		long deepRetainedSize = filter.getDeepSize();
		if (deepRetainedSize > 0)
			root.setAttribute("deepSize", String.valueOf(deepRetainedSize));
	}

	protected void addChildElements(Element root)
	{
	}

	protected void addElements(List<? extends FilterNode> items, Element root)
	{
		for (FilterNode item : items)
			addElement(item, root);
	}

	protected void addElement(FilterNode item, Element root)
	{
		Element element = new Element(item.getElementName());
		// LinkedHashMap keeps the order in which fillAttributes adds entries, so the XML
		// attributes come out in that order.
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		item.fillAttributes(attributes);
		putAttributes(attributes, element);
		root.addContent(element);
	}

	protected void putAttributes(Map<String, String> attributes, Element element)
	{
		for (Map.Entry<String, String> entry : attributes.entrySet())
		{
			element.setAttribute(entry.getKey(), entry.getValue());
		}
	}

	public HeapWalker getSession()
	{
		return session;
	}

	// ================================================================================================================
	// == helpers

	protected void sizeListPane(JList list, JScrollPane scrollPane, boolean limitToContent)
	{
		int increment = list.getScrollableUnitIncrement(new Rectangle(0, 0), SwingConstants.VERTICAL, 1);
		if (increment == 0)
			increment = new JLabel(" ").getPreferredSize().height + 2;
		int count = limitToContent ? Math.min(list.getModel().getSize(), 3) : 3;
		scrollPane.setPreferredSize(new Dimension(list.getPreferredSize().width + 20, count * increment + 4));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}

	/**
	 * Shows a list of items in a combo box and, below it, the expansion of the chosen item; the
	 * constructor adds both to the caller's panel.
	 */
	public abstract class ItemSelector
	{
		private ComboBoxBase<Object> comboBox;
		private JList<Object> list;
		private String label;

		protected ItemSelector(final JPanel panel, final String title, final List<?> items, String label)
		{
			this.label = label;
			// createRenderer and expandItem are called from this constructor, so overrides must
			// not depend on subclass fields that are assigned after super() returns.
			list = createList(createRenderer());
			// The list starts with the first item's expansion; with no items it stays empty.
			if (items.size() > 0)
				list.setListData(expandItem(items.get(0)));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			final JScrollPane scrollPane = new JScrollPane(list);
			// Rows are limited to the content only when there is exactly one item.
			sizeListPane(list, scrollPane, items.size() == 1);

			comboBox = new ComboBoxBase<>(items.toArray());
			comboBox.setRenderer(new StyledListCellRenderer()
			{
				@Override
				protected void customizeStyledLabel(JList list, Object value, int index, boolean selected, boolean focus)
				{
					clearStyleRanges();
					// The number is the item's position in items plus one, so the first item reads
					// "title 1"; equal items all get the position of the first match.
					StyledLabelBuilder.setStyledText(this, formatItemLabel(title, items.indexOf(value) + 1, value) + " ");
				}
			});
			comboBox.setBackground(panel.getBackground());
			// On each choice the list is cleared, scrolled to the top, refilled and resized, and
			// the panel is revalidated so the new height takes effect.
			comboBox.addActionListener(e ->
			{
				Object[] data = expandItem(comboBox.getSelectedItem());
				list.clearSelection();
				list.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
				list.setListData(data);
				sizeListPane(list, scrollPane, comboBox.getItemCount() == 1);
				panel.revalidate();
			});

			// With zero or one item a plain label replaces the combo box; the combo box still
			// exists and writeHtml reads from it.
			if (items.size() <= 1)
				panel.add(new JLabel(label), "newline");
			else
				panel.add(comboBox, "newline");

			panel.add(scrollPane, "growx");
		}

		protected String formatItemLabel(String title, int index, Object item)
		{
			return title + " " + index;
		}

		protected ListCellRenderer createRenderer()
		{
			return new ItemRenderer();
		}

		protected JList<Object> createList(ListCellRenderer renderer)
		{
			JList list;
			if (renderer instanceof ItemRenderer)
				list = new SelectableList();
			else
				list = new JList();

			list.setCellRenderer(renderer);
			return list;
		}

		protected abstract Object[] expandItem(Object o);

		protected abstract void writeItem(Object item, PrintWriter writer, File baseDir);

		public void writeHtml(PrintWriter writer, File baseDir)
		{
			writer.print("<table border=\"0\" cellpadding=\"0\">\n");
			final int count = comboBox.getItemCount();
			// One item gives a single row headed by the label; any other count, including zero,
			// gives one row per item, which for zero is an empty table.
			if (count == 1)
			{
				writer.print("<tr><td valign=\"top\">");
				writer.print(label);
				writer.print("&nbsp;</td><td>");
				writeItem(comboBox.getItemAt(0), writer, baseDir);
				writer.print("</td></tr>\n");
			}
			else
			{
				JList list = new JList();
				for (int i = 0; i < count; i++)
				{
					Object item = comboBox.getItemAt(i);
					writer.print("<tr><td valign=\"top\">");
					// A throwaway JList lets the combo renderer produce the same styled text as on
					// screen; the cast relies on that component being a JLabel.
					Component comp = comboBox.getRenderer().getListCellRendererComponent(list, item, i, false, false);
					HtmlExport.writeLabelText((JLabel) comp, writer);
					writer.print(":</td><td>");
					writeItem(item, writer, baseDir);
					writer.print("</td></tr>\n");
				}
			}
			writer.print("</table>\n");
		}
	}

	/**
	 * Uses the label as the combo title too, and expands each item into its child tree nodes.
	 */
	public abstract class TreeItemSelector extends ItemSelector
	{
		private PathNodeFilter dataSource;

		public TreeItemSelector(JPanel panel, List<?> items, String label)
		{
			this(panel, items, label, null);
		}

		public TreeItemSelector(JPanel panel, List<?> items, String label, PathNodeFilter dataSource)
		{
			// The label doubles as the title, and the label shown for a single item gets a
			// trailing colon.
			super(panel, label, items, label + ":");
			this.dataSource = dataSource;
		}

		public PathNodeFilter getDataSource()
		{
			return dataSource;
		}

		protected abstract List<? extends DefaultMutableTreeNode> getChildNodes(Object o);

		@Override
		protected Object[] expandItem(Object o)
		{
			return getChildNodes(o).toArray();
		}

		@Override
		protected void writeItem(Object item, PrintWriter writer, File baseDir)
		{
			// Each child node is rendered through a fresh StepCellRenderer and exported as a label
			// or a panel; any other component type is skipped.
			StepCellRenderer renderer = new StepCellRenderer(this);
			JList list = new JList();
			int i = 0;
			for (DefaultMutableTreeNode node : getChildNodes(item))
			{
				Component comp = renderer.getListCellRendererComponent(list, node, i++, false, false);
				if (comp instanceof JLabel)
					HtmlExport.writeLabel(writer, (JLabel) comp, baseDir);
				else if (comp instanceof JPanel)
					HtmlExport.writePanel(writer, (JPanel) comp, baseDir);
			}
		}

		@Override
		protected ListCellRenderer createRenderer()
		{
			return new StepCellRenderer(this);
		}
	}

	/**
	 * Draws tree nodes as list rows by sending each one to a tree cell renderer, and acts as the
	 * NodeRendererContext for the renderers that take one.
	 */
	private class StepCellRenderer implements NodeRendererContext, ListCellRenderer
	{
		private SummaryRenderer summaryRenderer;
		private IncomingCellRenderer listRenderer;
		private AttributeRenderer attributeRenderer;
		private ModuleRenderer moduleRenderer;
		private ClassRenderer classRenderer;
		private CutoffCellRenderer threadRenderer;
		private JTree tree;
		private TreeItemSelector owner;

		private StepCellRenderer(TreeItemSelector owner)
		{
			this.owner = owner;
			HeapWalker view = getSession();
			summaryRenderer = new SummaryRenderer(view, this);
			listRenderer = new IncomingCellRenderer(view, this);
			listRenderer.setListMode(true);
			attributeRenderer = new AttributeRenderer(view, this);
			moduleRenderer = new ModuleRenderer(view);
			classRenderer = new ClassRenderer();
			threadRenderer = new CutoffCellRenderer();
			tree = new JTree();    // shared tree passed to all tree cell renderers
		}

		@Override
		public boolean isActive()
		{
			return true;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int rowIndex, boolean selected, boolean q)
		{
			TreeCellRenderer renderer;
			PathNodeFilter dataSource = owner.getDataSource();
			// Without a data source, the summary renderer's active state is left as it was.
			if (dataSource != null)
				summaryRenderer.setActive(dataSource.isActive());
			if (value instanceof IncomingReferenceNode)
				renderer = listRenderer;
			else if (value instanceof AttributeNode)
			{
				if (dataSource != null)
				{
					// For example, an AttributeNode at row 2 uses the summary renderer when the
					// data source can select row 2; otherwise the attribute renderer draws it,
					// shown or not according to isVisibleAt(2).
					if (dataSource.isSelectableAt(rowIndex))
						renderer = summaryRenderer;
					else
					{
						attributeRenderer.setShowing(dataSource.isVisibleAt(rowIndex));
						renderer = attributeRenderer;
					}
				}
				else
					renderer = attributeRenderer;
			}
			else if (value instanceof PlaceholderNode)
				renderer = moduleRenderer;
			else if (value instanceof ClassNode)
				renderer = classRenderer;
			else if (value instanceof StatusNode)
				renderer = threadRenderer;
			else
				renderer = summaryRenderer;
			// Every row is drawn as a collapsed leaf, and the list's focus flag is passed on as
			// the tree cell's focus.
			return renderer.getTreeCellRendererComponent(tree, value, selected, false, true, rowIndex, q);
		}
	}
}
