/*
 * Base for exporting a `JTree` view as HTML or XML. `writeHtml` renders every row through the
 * tree's own cell renderer on the event thread, in batches of 100. It walks either all non-root
 * nodes in preorder (the "expand all" export option outside batch mode) or only the rows currently
 * visible. `writeXml` wraps the tree in a `tree` element carrying the export attributes and
 * recurses through the nodes. `XmlNode` nodes become elements, `PayloadGroupNode` nodes become
 * `payloads` elements of `PayloadNode` children, and other nodes are skipped along with their
 * subtrees. When `getFilter` returns a filter, it adds command-line options, acceptance checks and
 * export attributes.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.EdtUtil;
import com.welneria.framework.gui.ProgressIndicator;
import com.welneria.framework.gui.ResourceIcon;
import com.welneria.framework.html.HtmlExportUtil;
import com.welneria.framework.html.HtmlIcon;
import com.zendeno.cli.CliOption;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ExportDialog;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.export.ViewModel;
import com.zendeno.frontend.grid.HeaderSpan;
import com.zendeno.frontend.windows.export.group.PayloadGroupNode;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class AbstractTreeView<F extends FrontendWindow>
	extends ExportContext<F>
{
	public AbstractTreeView(ViewContext<F> viewContext)
	{
		super(viewContext);
	}
	
	protected AbstractTreeView(ViewContext<F> context, ViewModel<F> viewModel)
	{
		super(context, viewModel);
	}

	protected abstract boolean isSortable();
	
	/**
	 * May return null; each caller in this class checks for null before use.
	 */
	public abstract TableModelSource<?> getFilter();
	
	protected abstract JTree getTree();
	
	protected abstract TreeCellRenderer getCellRenderer();
	
	@Override
	public JComponent getComponent()
	{
		return getTree();
	}
	
	@Override
	protected boolean supportsExportType(ExportFormat exportType)
	{
		return super.supportsExportType(exportType) || exportType == ExportFormat.XML;
	}

	@Override
	public String getTypeName()
	{
		return "tree";
	}
	
	@Override
	protected void addCommandLineArgs(List<CliOption> result)
	{
		super.addCommandLineArgs(result);
		
		TableModelSource<?> filter = getFilter();
		if (filter != null)
		{
			filter.addCliOptions(result);
		}
	}
	
	@Override
	public boolean accepts(Properties props, ExportFormat format)
	{
		if (!super.accepts(props, format)) return false;

		TableModelSource<?> filter = getFilter();
		// Properties are rejected if either the superclass or the filter rejects them.
		if (filter != null && !filter.accepts(props)) return false;
		
		return true;
	}
	
	@Override
	protected ExportDialog<AbstractTreeView> createOptionsPanel(Window owner)
	{
		return new TreeViewWindow(owner, this);
	}
	
	protected boolean isChunkedExport()
	{
		// Chunked export means the catalog's "expand all" export option, which both HTML row
		// selection and XML child output consult.
		return ConfigManager.getInstance().getCatalog().getExportOptions().isExpandAll();
	}
	
	@Override
	protected void addExportAttributes(List<ColumnSpec> dest)
	{
		super.addExportAttributes(dest);
		
		TableModelSource<?> filter = getFilter();
		if (filter != null)
		{
			filter.addExportAttributes(dest);
		}
	}

	protected void writeHtml(JTree tree, PrintWriter out, File tmpDirectory, ProgressIndicator monitor)
	{
		TreeCellRenderer renderer = tree.getCellRenderer();

		HtmlExportUtil.prepareImageDirectory(tmpDirectory);
		out.print("<style>th {border:1px solid #BBBBBB;padding: 3px; margin-bottom: 3px}\ntd {whitespace:nowrap; padding: 0 3px}</style>");
		out.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-collapse:collapse;\">\n");

		// Null for plain trees; table-tree subclasses return a span so rows can be laid out across
		// columns.
		HeaderSpan group = writeHeaderRow(tree, out);
		
		List<TreePath> expandedPaths = new ArrayList<TreePath>(100);
		
		// In batch mode the visible-row branch is used even when "expand all" is set.
		if (isChunkedExport() && !FrontendApplication.getInstance().isBatchMode())
		{
			DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
			@SuppressWarnings("rawtypes")
			Enumeration enu = root.preorderEnumeration();
			
			int offset = 0;
	
			while (enu.hasMoreElements())
			{
				// Cancellation is checked once per node before it is queued, so a batch already
				// handed to the event thread is still written in full.
				if (monitor != null && monitor.isCanceled()) return;
			
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)enu.nextElement();
				// The root is not written, matching the XML export where it is only a wrapper.
				if (node == root) continue;
				
				TreePath path = new TreePath(node.getPath());
				expandedPaths.add(path);
				
				// Write the rows in batches of 100 nodes
				if (expandedPaths.size() == 100 || !enu.hasMoreElements())
				{
					// Every node in this mode is rendered as expanded, whatever its on-screen
					// state.
					offset += writeHtmlRowBatch(expandedPaths, renderer, group, offset, tree, out, tmpDirectory);
				}
			}
		}
		else
		{
			int numRows = tree.getRowCount();
			for (int rowIndex = 0; rowIndex < numRows; rowIndex += 100) 
			{
				if (monitor != null && monitor.isCanceled()) return;
		
				// Final copies of the batch bounds for the lambda; `last` is clamped, so 250 rows
				// give ranges 0–100, 100–200 and 200–250.
				final int first = rowIndex; 
				final int last = Math.min(rowIndex + 100, numRows);
				// Renderer and tree are only touched on the event thread; `invokeAndWait` blocks
				// the export thread until the batch is written, which keeps rows in order.
				EdtUtil.invokeAndWait(() ->
				{
					for (int i = first; i < last; i++)
					{
						writeHtmlRow(tree.getPathForRow(i), renderer, tree, tree.isExpanded(i), i, group, out, tmpDirectory);
					}
				});
			}
		}

		out.print("</table>");
	}

	private int writeHtmlRowBatch(List<TreePath> paths, TreeCellRenderer renderer, HeaderSpan group, final int offset, JTree tree, PrintWriter out, File tmpDirectory)
	{
		EdtUtil.invokeAndWait(() ->
		{
			for (int i = 0; i < paths.size(); i++)
			{
				writeHtmlRow(paths.get(i), renderer, tree, true, offset + i, group, out, tmpDirectory);
			}
		});
		
		int size = paths.size();
		// The list is cleared so the caller can refill it, and the count is returned to advance
		// the row offset.
		paths.clear();
		
		return size;
	}
	
	private void writeHtmlRow(TreePath path, TreeCellRenderer renderer, JTree tree, boolean expanded, final int rowNum, HeaderSpan group, PrintWriter out, File tmpDirectory)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

		boolean leaf = node.getChildCount() == 0;
		// Whether a next sibling exists decides how the tree handle and connector lines are drawn.
		boolean hasNextSibling = node.getNextSibling() != null;

		// Rows are rendered as neither selected nor focused, so selection highlighting does not
		// leak into the export.
		Component comp = renderer.getTreeCellRendererComponent(tree, node, false, expanded, leaf, rowNum, false);

		out.print("<tr valign=\"top\">\n");

		if (comp instanceof JLabel)
		{
			writeIndentedCell(out, path, leaf, hasNextSibling, expanded, group);
			HtmlExportUtil.writeLabel(out, (JLabel)comp, tmpDirectory);
			closeCell(out);
		}
		else if (comp instanceof JPanel)
		{
			// A panel whose node sits directly under the root is split into one cell per label
			// when a header span exists; deeper panels, and all panels without a span, go into a
			// single indented cell.
			if (group != null && node.getParent().getParent() == null)
			{
				writePanelCell(out, (JPanel)comp, tmpDirectory, group, hasNextSibling, expanded);
			}
			else
			{
				writeIndentedCell(out, path, leaf, hasNextSibling, expanded, group);
				HtmlExportUtil.writePanel(out, (JPanel)comp, tmpDirectory);
				closeCell(out);
			}
		}
		
		// A renderer component that is neither a `JLabel` nor a `JPanel` produces an empty row.
		out.print("\n</tr>\n");
	}
	
	private void writeIndentedCell(PrintWriter out, TreePath path, boolean leaf, boolean hasNextSibling, boolean expanded, HeaderSpan group)
	{
		out.print("<td nowrap=\"nowrap\"");
		if (group != null)
		{
			// The single cell spans all header columns, so tree rows line up with a table-tree
			// header.
			out.print(" colspan=\"");
			out.print(group.getColumnCount());
			out.print("\"");
		}
		out.print(">");
		HtmlExportUtil.writeIndentation(out, path);
		HtmlExportUtil.writeTreeHandle(out, leaf, hasNextSibling, expanded);
	}
	
	private void closeCell(PrintWriter out)
	{
		out.print("</td>");
	}
	
	private void writePanelCell(PrintWriter out, JPanel panel, File tmpDirectory, HeaderSpan group, boolean hasNextSibling, boolean expanded)
	{
		Component[] subComps = panel.getComponents();
		
		out.print("<td nowrap=\"nowrap\">");
		// The first sub-component must be a `JLabel`; its icon is written here next to the tree
		// handle, while its text is written by the loop below.
		out.print(renderLabelHtml((JLabel)subComps[0], hasNextSibling, expanded, tmpDirectory));
		out.print("</td>");
		
		for (int i = 0; i < subComps.length; i++)
		{
			Component subComp = subComps[i];
			if (subComp instanceof JLabel)
			{
				JLabel label = (JLabel)subComp;
				// Clearing the icon keeps `group.writeCell` from writing it a second time.
				if (i == 0) label.setIcon(null);	// first icon has already been written
				
				group.writeCell(label, out, tmpDirectory);
			}
		}
	}
	
	private String renderLabelHtml(JLabel label, boolean hasNextSibling, boolean expanded, File tmpDirectory)
	{
		StringWriter temp = new StringWriter();
		PrintWriter out = new PrintWriter(temp);

		// `leaf` is passed as false, so a handle is always drawn for these top-level rows.
		HtmlExportUtil.writeTreeHandle(out, false, hasNextSibling, expanded);

		Icon icon = label.getIcon();
		// Resource icons are copied into the image directory and referenced; `HtmlIcon`s write
		// themselves; any other icon is left out.
		if (icon instanceof ResourceIcon)
		{
			String id = ((ResourceIcon)icon).getResourcePath();
			HtmlExportUtil.copyImage(id, tmpDirectory);
			HtmlExportUtil.writeImage(out, id, icon.getIconWidth(), icon.getIconHeight(), false, "left");
		}
		else if (icon instanceof HtmlIcon)
		{
			((HtmlIcon)icon).writeHtml(out, tmpDirectory);
		}
		
		// Flushed so the buffered text is in the `StringWriter` before it is read.
		out.flush();
		return temp.toString();
	}

	protected HeaderSpan writeHeaderRow(JTree tree, PrintWriter out)
	{
		return null;
	}
	
	@Override
	protected void writeDocument(PrintWriter out, ProgressIndicator progressMonitor)
	{
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		
		JTree tree = getTree();
		writeXml(out, tree, progressMonitor);
	}

	protected void writeXml(PrintWriter writer, JTree tree, ProgressIndicator progressMonitor)
	{
		// The outputter is used only to escape attribute and element text; the XML structure is
		// printed by hand.
		Format format = Format.getRawFormat();
		format.setEncoding("UTF-8");
		XMLOutputter o = new XMLOutputter(format);
		
		writer.print("<tree type=\"");
		writer.print(o.escapeAttributeEntities(getViewName()));
		writer.print("\"");

		ArrayList<ColumnSpec> attr = new ArrayList<ColumnSpec>();
		addExportAttributes(attr);
		for (ColumnSpec spec : attr)
		{
			// Hidden specs and specs with a null value are skipped; the display value is trimmed
			// and escaped.
			if (!spec.isHidden() && spec.getValue() != null)
			{
				writer.print(" ");
				writer.print(spec.getKey());
				writer.print("=\"");
				writer.print(o.escapeAttributeEntities(spec.getDisplayValue().trim()));
				writer.print("\"");
			}
		}

		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();

		// An `XmlNode` root contributes its attributes to the `tree` element itself, since the
		// root has no element of its own.
		if (root instanceof XmlNode && shouldWriteRootAttributes())
		{
			writeNodeAttributes((XmlNode)root, writer, o);
		}

		writer.print(">\n");

		writeXmlNode(root, tree, "  ", o, writer, progressMonitor);
		writer.print("</tree>");
	}

	protected boolean shouldWriteRootAttributes()
	{
		return true;
	}

	protected void writeXmlNode(
			DefaultMutableTreeNode node, 
			JTree tree, 
			String indent, 
			XMLOutputter out, 
			PrintWriter writer, 
			ProgressIndicator progressMonitor)
	{
		if (progressMonitor != null && progressMonitor.isCanceled()) 
		{
			return;
		}
		
		TreePath path = new TreePath(node.getPath());

		// In batch mode every node counts as expanded, so the whole tree is written.
		boolean expanded = FrontendApplication.getInstance().isBatchMode() || tree.isExpanded(path);
		boolean leaf = node.getChildCount() == 0;
		
		if (node.getParent() == null)
		{
			// Suppress root node, it is just wrapped in a tree element
			
			// Write children
			for (int i = 0; i < node.getChildCount(); i++)
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
				writeXmlNode(child, tree, indent, out, writer, progressMonitor);
			}
		}
		else if (node instanceof XmlNode)
		{
			XmlNode xmlNode = (XmlNode)node;
			
			String name = xmlNode.getElementName();
			writer.print(indent);

			writer.print("<");
			writer.print(name);
			
			if (xmlNode.writesLeafAttribute())
			{
				writer.print(" leaf=\"");
				writer.print(leaf);
				writer.print('"');
			}
	
			writeNodeAttributes(xmlNode, writer, out);

			// Leaves are always self-closing; a collapsed non-leaf is also written self-closing,
			// with no children, unless chunked export is on. Example: outside batch mode and
			// without "expand all", a collapsed node becomes `<name .../>`.
			if (!(expanded || isChunkedExport()) || leaf)
			{
				writer.print("/>\n");
			}
			else
			{
				writer.print(">\n");
	
				// Write children
				for (int i = 0; i < node.getChildCount(); i++)
				{
					DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
					writeXmlNode(child, tree, indent + "  ", out, writer, progressMonitor);
				}
				
				writer.print(indent);

				writer.print("</");
				writer.print(name);
				writer.print(">\n");
			}
		}
		else if (node instanceof PayloadGroupNode)
		{
			writer.print(indent);
			writer.print("<payloads type=\"");
			writer.print(((PayloadGroupNode)node).getType());
			writer.print("\">\n");
			
			for (int i = 0; i < node.getChildCount(); i++)
			{
				// Children of a payload group are expected to be `PayloadNode`s; the cast fails
				// otherwise.
				PayloadNode child = (PayloadNode)node.getChildAt(i);
				writePayloadXml(child, indent + "  ", out, writer);
			}
			
			writer.print(indent);
			writer.print("</payloads>\n");
		}
	}	

	private void writeNodeAttributes(XmlNode xmlNode, PrintWriter writer, XMLOutputter o)
	{
		// The map keeps the order in which `putAttributes` adds entries, so attributes appear in
		// that order.
		LinkedHashMap<String, String> nodeAttrs = new LinkedHashMap<String, String>();

		xmlNode.putAttributes(nodeAttrs);
		for (Map.Entry<String, String> iter : nodeAttrs.entrySet())
		{
			writer.print(' ');
			writer.print(iter.getKey());
			writer.print("=\"");
			writer.print(o.escapeAttributeEntities(iter.getValue()));
			writer.print("\"");
		}
	}

	private void writePayloadXml(PayloadNode node, String indent, XMLOutputter xmlOutputter, PrintWriter writer)
	{
		writer.print(indent);
		writer.print("<");
		writer.print(node.getElementName());
		writeNodeAttributes(node, writer, xmlOutputter);
		writer.print(">");
		// The description becomes the escaped text content of the element.
		writer.print(xmlOutputter.escapeElementEntities(node.getDescription()));
		writer.print("</");
		writer.print(node.getElementName());
		writer.print(">\n");
	}
}
