/*
 * Describes one or more allocation tree nodes as stack traces inside a selection description. The
 * constructor turns each node into a PathEntry, which holds the display texts and call tree nodes
 * on the path from that node up to, but not including, the tree root. The same entries then feed
 * three outputs: the Swing list built in fillPanel, the HTML written by writeDetails and the XML
 * built by addDetailsXml. Subclasses supply the titles and can reverse the frame order through
 * isInverted, rename the XML element and add attributes or suffixes to each entry.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.gui.TypedList;
import com.welneria.framework.gui.quicksearch.StyledListCellRenderer2;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.bookmarks.StackTraceList;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreeNode;

import org.jdom2.Element;

public abstract class StackTraceSection extends AggregationLevelSection {
	/**
	 * One entry per constructor node, in the order of the nodes array; it is filled once in the
	 * constructor and only read afterwards.
	 */
	private List<PathEntry> entries = new ArrayList<PathEntry>();
	/**
	 * Set only by fillPanel, so writeDetails needs fillPanel to have run first.
	 */
	private SelectionStep.ItemSelector view;

	protected StackTraceSection(AggregationLevel report, AllocationTreeNode[] nodes, DescriptionContext context) {
		super(report, context);

		// createEntry and PathEntry run inside this super constructor, before any subclass
		// constructor body, so isInverted and createEntry overrides must not read subclass fields.
		for (int i = 0; i < nodes.length; i++) {
			this.entries.add(createEntry(nodes, i));
		}
	}

	protected abstract String singularTitle();

	protected abstract String pluralTitle();

	protected abstract String pathTitle();

	protected String elementName() {
		return "stackTrace";
	}

	/**
	 * Hook for subclasses that need a PathEntry subclass, for example one with its own suffix.
	 */
	protected PathEntry createEntry(AllocationTreeNode[] nodes, int index) {
		return new PathEntry(nodes[index]);
	}

	/**
	 * Hook called once per entry element in addDetailsXml, before the frames are added as
	 * children; it adds nothing by default.
	 */
	protected void addEntryAttributes(Element element, PathEntry entry) {
	}

	@Override
	protected String getStepName() {
		// Exactly one entry gives the singular title; zero or several give the plural one.
		return (this.entries.size() == 1) ? singularTitle() : pluralTitle();
	}

	protected boolean isInverted() {
		return false;
	}

	@Override
	protected void fillPanel(JPanel panel) {
		super.fillPanel(panel);
		// Each list item is one PathEntry, and its rows are that entry's names array.
		this.view = new SelectionStep.ItemSelector(panel, singularTitle(), this.entries, pathTitle()) {
			@Override
			protected Object[] toItems(Object obj) {
				return ((StackTraceSection.PathEntry) obj).names;
			}

			@Override
			protected JList<Object> createList(ListCellRenderer renderer) {
				// The list is a StackTraceList bound to the frontend context; the renderer from
				// createRenderer is applied to it.
				StackTraceList list = new StackTraceList((FrontendContext) StackTraceSection.this.getContext().getFrontendContext());
				TypedList.applyRenderer(list, renderer);
				return list;
			}

			@Override
			protected ListCellRenderer createRenderer() {
				return new StyledListCellRenderer2();
			}

			@Override
			protected String formatItem(String text, int index, Object item) {
				// Appends the entry's suffix to the default item text; the base suffix is empty,
				// so the text is unchanged unless a subclass overrides getSuffix.
				return super.formatItem(text, index, item) + ((StackTraceSection.PathEntry) item).getSuffix();
			}

			@Override
			protected void writeItem(Object item, PrintWriter out, File attachmentDir) {
				String[] names = ((StackTraceSection.PathEntry) item).names;
				StyledLabel label = new StyledLabel();
				// One StyledLabel is reused: each frame's styled text is set on it, exported as
				// HTML and followed by a line break.
				for (String name : names) {
					StyledLabelBuilder.setStyledText(label, name);
					ExportUtils.writeStyledLabel(label, out);
					out.print("<br />\n");
				}
			}
		};
	}

	@Override
	protected void writeDetails(PrintWriter out, File attachmentDir) {
		super.writeDetails(out, attachmentDir);
		// Writes the aggregation level line first, then every stack trace item.
		this.view.writeItems(out, attachmentDir);
	}

	@Override
	protected void addDetailsXml(Element detailsElement) {
		super.addDetailsXml(detailsElement);

		// Produces one element per entry. The element name comes from elementName(), and the
		// frames in getNodes() order become its children.
		for (PathEntry entry : this.entries) {
			Element stackTraceElement = new Element(elementName());
			addEntryAttributes(stackTraceElement, entry);

			addAllChildren(entry.getNodes(), stackTraceElement);

			detailsElement.addContent(stackTraceElement);
		}
	}

	/**
	 * Holds one path as parallel data: names for display and nodes for XML export, both with one
	 * slot per non-root ancestor.
	 */
	protected class PathEntry {
		String[] names;
		private List<CallTreeNode> nodes;

		protected PathEntry(AllocationTreeNode node) {
			TreeNode[] path = node.getPath();
			// getPath runs from the root down to the node, so dropping the root leaves length
			// minus one frames; a root node gives empty arrays.
			this.names = new String[path.length - 1];
			this.nodes = new ArrayList<CallTreeNode>(this.names.length);

			// Walks from the node towards the root, leaving out the root itself
			for (int i = 0; i < this.names.length; i++) {
				CallTreeNode ancestor = (CallTreeNode) path[path.length - i - 1];

				// The path [R, A, B, C] gives names [C, B, A] normally, with the node first, and
				// [A, B, C] when inverted, with the root side first.
				this.names[StackTraceSection.this.isInverted() ? (this.names.length - i - 1) : i] = ancestor.buildText();
				// Inserting at 0 while walking upward yields the same root-side-first order as the
				// inverted names; otherwise it appends, matching the names order.
				this.nodes.add(StackTraceSection.this.isInverted() ? 0 : i, ancestor);
			}
		}

		public List<CallTreeNode> getNodes() {
			return this.nodes;
		}

		public String getSuffix() {
			return "";
		}
	}
}
