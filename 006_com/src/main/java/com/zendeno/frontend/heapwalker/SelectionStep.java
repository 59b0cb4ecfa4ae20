/*
 * Abstract base for one step in the heap walker's chain of selections, each tied to the object set
 * it produced. Subclasses supply the title, the panel body, the HTML detail and the XML element
 * name. This class wraps them with the step number, the description label and, from step two on, a
 * separator. goBack walks the undo history back to this step's object set, and toXml writes the
 * set's counts and sizes plus any children a subclass adds.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.welneria.framework.text.ReportWriter;
import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.DetailLabel;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.tree.SettingsProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Element;

public abstract class SelectionStep {

	/**
	 * Upper limits on the width and the visible row count of the pane built by createHtmlPane.
	 */
	private static final int MAX_WIDTH = 600;
	private static final int MAX_VISIBLE_ROWS = 5;
	private HeapWalkerView walker;
	private String description;
	private String detail = "";
	private int stepNumber;
	private boolean selected = false;
	private HeapDumpSetData snapshot;
	private JLabel titleLabel;

	/**
	 * Example: row height 16 and content of 300 by 200 give min(304, 600) = 304 wide and min(204,
	 * 16*5+4 = 84) = 84 high, so anything beyond five rows scrolls. If the label reports a row
	 * height of 0, the height of a one-space JLabel plus 2 is used.
	 */
	public static JScrollPane createHtmlPane(String html) {
		DetailLabel label = new DetailLabel("<pre>"
				+ ReportWriter.escape(html, false, false) + "</pre>");
		JScrollPane scroll = new JScrollPane(label);
		scroll.getViewport().setBackground(Color.WHITE);

		int rowHeight = label.getScrollableUnitIncrement(new Rectangle(0, 0), 1, 1);
		if (rowHeight == 0) {
			rowHeight = new JLabel(" ").getPreferredSize().height + 2;
		}
		Dimension size = label.getPreferredSize();
		scroll.setPreferredSize(new Dimension(Math.min(size.width + 4,
				MAX_WIDTH), Math.min(size.height + 4, rowHeight * MAX_VISIBLE_ROWS + 4)));
		return scroll;
	}

	public SelectionStep(HeapWalkerView view) {
		this.walker = view;
	}

	public HeapDumpSetData getSnapshot() {
		return snapshot;
	}

	public void handleResponse(HeapDumpSetCollection response) {
		/* default: do nothing */
	}

	public void setSnapshot(HeapDumpSetData snapshot) {
		this.snapshot = snapshot;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Also updates the label of the most recently created panel, if one exists.
	 */
	public void setDescription(String description) {
		this.description = description;
		if (titleLabel != null) {
			titleLabel.setText(description);
		}
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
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

	public void refresh() {
		/* default does nothing */
	}

	/**
	 * stepNumber must be set before this runs. Each call replaces titleLabel, so later
	 * setDescription calls reach only the newest panel.
	 */
	public JPanel createPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[][grow]"));
		panel.setBackground(Color.WHITE);
		panel.add(new ColorPalette("Selection step " + stepNumber
				+ " :", new ActionForwarder(this)));
		panel.add(new JLabel(getTitle()));

		buildContent(panel);

		titleLabel = new JLabel(description);
		panel.add(titleLabel, "newline unrel, spanx");

		if (stepNumber > 1) {
			panel.add(new JSeparator(), "newline, spanx");
		}
		return panel;
	}

	/**
	 * Example: edits [O, A, B, C], where O is the last overview edit and B's request is this
	 * step's snapshot. The scan stops with the cursor before O, the search runs O, A, B, and
	 * undoTo receives C. With a null snapshot, O is taken and undoTo receives A. If the match is
	 * the last edit, nothing is undone, but the panels are still refreshed. If there is no
	 * overview edit, the search starts at the first edit.
	 */
	protected void goBack() {
		HeapWalkerUndoSupport undo = walker.getHeapActions();
		List edits = undo.getUndoEdits();
		ListIterator iter = edits.listIterator(edits.size());
		// moves the iterator to just before the latest overview edit, if there is one
		while (iter.hasPrevious() && !(iter.previous() instanceof HeapWalkerOverviewEdit));
		HeapWalkerEdit undoToEdit = null;
		if (snapshot != null) {
			while (iter.hasNext()) {
				HeapWalkerEdit edit = (HeapWalkerEdit) iter.next();
				if (edit.createRequest() == snapshot) {
					undoToEdit = edit;
					break;
				}
			}
		}
		else if (iter.hasNext()) {
			undoToEdit = (HeapWalkerEdit) iter.next();
		}
		if (undoToEdit != null) {
			if (iter.hasNext()) {
				undo.undoTo((HeapWalkerEdit) iter.next());
			}
			walker.getViewPanel().getSelectionStepsPanel().refreshPanels();
		}
	}

	/**
	 * Writes one table row, a label cell and a cell holding the title and the subclass detail; the
	 * caller writes the surrounding table.
	 */
	public void writeHtml(PrintWriter writer, File dir) {
		writer.print("<tr><td valign=\"top\">");
		writer.print("<b>Selection step " + stepNumber + " :</b>");
		writer.print("</td><td>");
		writer.print(getTitle());
		writer.print("<br />");

		writeDetailHtml(writer, dir);

		writer.print("</td></tr>\n");
	}

	protected abstract String getTitle();

	protected abstract void buildContent(JPanel panel);

	protected abstract void writeDetailHtml(PrintWriter writer, File dir);

	protected abstract String getXmlName();

	public Element toXml() {
		Element element = new Element(getXmlName());
		addXmlAttributes(element);
		addXmlChildren(element);

		return element;
	}

	/**
	 * snapshot must be set. Retained and deep sizes are written only when greater than 0, so a
	 * value of 0 leaves the attribute out.
	 */
	protected void addXmlAttributes(Element element) {
		element.setAttribute("instanceCount", String.valueOf(snapshot.getInstanceCount()));
		element.setAttribute("instanceSize", String.valueOf(snapshot.getInstanceSize()));
		element.setAttribute("arrayCount", String.valueOf(snapshot.getArrayCount()));
		element.setAttribute("arraySize", String.valueOf(snapshot.getArraySize()));

		long retainedSize = snapshot.getRetainedSize();
		if (retainedSize > 0) {
			element.setAttribute("retainedSize", String.valueOf(retainedSize));
		}
		long deepSize = snapshot.getDeepSize();
		if (deepSize > 0) {
			element.setAttribute("deepSize", String.valueOf(deepSize));
		}
	}

	protected void addXmlChildren(Element element) {
		/* no children */
	}

	protected void addXmlList(List group, Element element) {
		for (SettingsProvider provider : (List<SettingsProvider>)group) {
			addXmlItem(provider, element);
		}
	}

	/**
	 * The element is named after the settings key and holds each setting as an attribute.
	 * LinkedHashMap keeps the order used by loadSettings, and every key and value must be a
	 * String.
	 */
	protected void addXmlItem(SettingsProvider item, Element element) {
		Element itemElement = new Element(item.getSettingsKey());
		LinkedHashMap settings = new LinkedHashMap();
		item.loadSettings(settings);

		addXmlMap(settings, itemElement);
		element.addContent(itemElement);
	}

	protected void addXmlMap(Map settings, Element itemElement) {
		for (Map.Entry entry : (Set<Map.Entry>)settings.entrySet()) {
			itemElement.setAttribute((String) entry.getKey(),
					(String) entry.getValue());
		}
	}

	public HeapWalkerView getWalker() {
		return walker;
	}

	/**
	 * Example: with row height 16, largeSelection and 2 list items, maxRows becomes 2 and the
	 * height 36; without largeSelection it stays at 3 rows, 52 high.
	 */
	protected void sizeScrollPane(JList list, JScrollPane pane,
			boolean largeSelection) {

		int rowHeight = list.getScrollableUnitIncrement(new Rectangle(0, 0), 1,
				1);
		if (rowHeight == 0) {
			rowHeight = new JLabel(" ").getPreferredSize().height + 2;
		}
		int maxRows = 3;
		if (largeSelection) {
			maxRows = Math.min(list.getModel().getSize(), maxRows);
		}
		pane.setPreferredSize(new Dimension(list.getPreferredSize().width + 20,
				rowHeight * maxRows + 4));
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}
}
