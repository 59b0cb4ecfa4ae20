/*
 * Serves as the base for panels whose content is a JTree, adding HTML and XML export. Subclasses
 * supply the tree, its renderer and an optional filter panel. When present, the filter adds its
 * CLI options, applied properties and parameter descriptions to those of the superclass. HTML
 * export renders each row through the tree's cell renderer and writes labels or panels as table
 * rows. It covers either the visible rows or, when the entire-tree option is set outside silent
 * mode, every node in preorder. XML export writes a tree element carrying the parameters and root
 * attributes, then recurses through AttributeProvider and PayloadsNode children.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.ImageIconSource;
import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.image.Exportable;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.ExportDialog;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.view.display.calltree.PayloadsNode;
import com.zendeno.frontend.d.b.grid.HtmlCellWriter;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ExportFormat;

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

public abstract class TreeExporter<F extends ActiveViewHolder> extends BasePanel<F> {
    public TreeExporter(FilterSectionPanel<F> owner) {
        super(owner);
    }

    protected TreeExporter(FilterSectionPanel<F> owner, DetailColumn<F> detailColumn) {
        super(owner, detailColumn);
    }

    protected abstract boolean isExportable();

    public abstract ViewFilterPanel<?> getTreeFilter();

    protected abstract JTree getTree();

    protected abstract TreeCellRenderer getTreeRenderer();

    @Override
    public JComponent getComponent() {
        return getTree();
    }

    @Override
    protected boolean isFormatSupported(ExportFormat format) {
        // Keeps every format the superclass supports and adds XML, which writeXml handles.
        return super.isFormatSupported(format) ||
                format == ExportFormat.XML;
    }

    @Override
    public String getExportType() {
        return "tree";
    }

    @Override
    protected void collectCliOptions(List<CliOption> options) {
        super.collectCliOptions(options);
        // The filter panel is optional. A null filter simply contributes no options, and the same
        // holds for properties and parameters below.
        ViewFilterPanel treeFilter = getTreeFilter();
        if (treeFilter != null) {
            treeFilter.addCliOptions(options);
        }
    }

    @Override
    public boolean applyExportProperties(Properties options, ExportFormat format) {
        // Stops at the first failure. Superclass properties are applied first, then the filter's
        // CLI properties, and the result is true only when both succeed or there is no filter.
        if (!super.applyExportProperties(options, format)) {
            return false;
        }
        ViewFilterPanel treeFilter = getTreeFilter();
        if (treeFilter != null && !treeFilter.applyCliProperties(options)) {
            return false;
        }
        return true;
    }

    @Override
    protected ExportDialog<TreeExporter> createExportDialog(Window owner) {
        return new ExportEntireTreeOptions(owner, this);
    }

    protected boolean isShowingHiddenNodes() {
        // Reads the global "export entire tree" option, which both the HTML and the XML export
        // consult.
        return ConfigManager.getInstance().getGlobalSettings().getExportOptions().isExportEntireTree();
    }

    @Override
    protected void collectParameters(List<ItemDescriptor> parameters) {
        super.collectParameters(parameters);
        ViewFilterPanel treeFilter = getTreeFilter();
        if (treeFilter != null) {
            treeFilter.describeParameters(parameters);
        }
    }

    protected void writeHtmlTree(JTree tree, PrintWriter out, File rootDir) {
        TreeCellRenderer cellRenderer = tree.getCellRenderer();

        // The directory is prepared before any row is written, because rows copy icon files into
        // rootDir.
        ExportUtils.prepareDirectory(rootDir);
        out.print("<style>" +
                "th {border:1px solid #BBBBBB;padding: 3px; margin-bottom: 3px}\n" +
                "td {whitespace:nowrap; padding: 0 3px}" +
                "</style>");
        out.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-collapse:collapse;\">\n");
        // A null writer, the default, means each row goes into a single cell rather than separate
        // columns.
        HtmlCellWriter cellWriter = createCellWriter(tree, out);
        // export the entire tree if user prefs set & not in silent mode
        if(isShowingHiddenNodes() && !FrontendApplication.getInstance().isSilent()) {
            // The preorder walk reaches collapsed nodes as well. Each node is rendered as expanded
            // and numbered with its own running index rather than a JTree row. The cast assumes
            // the model's root is a DefaultMutableTreeNode.
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
            Enumeration allnodes = root.preorderEnumeration();
            int rowIx = 0;
            while (allnodes.hasMoreElements()){
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)allnodes.nextElement();
                if(node == root)
                    continue; // skip the invisible root node
                writeRow(new TreePath(node.getPath()), cellRenderer, tree, true, rowIx++, cellWriter, out, rootDir);
            }
        } else {
            // Otherwise only the rows the JTree currently shows are written, each with its real
            // expansion state.
            int rowCount = tree.getRowCount();
            for (int row = 0; row < rowCount; row++) {
                writeRow(tree.getPathForRow(row), cellRenderer, tree, tree.isExpanded(row), row, cellWriter, out, rootDir);
            }
        }
        out.print("</table>");
    }

    private void writeRow(TreePath path, TreeCellRenderer cellRenderer, JTree tree, boolean expanded, int row, HtmlCellWriter cellWriter, PrintWriter out, File rootDir) {
        DefaultMutableTreeNode nodeObject = (DefaultMutableTreeNode) path.getLastPathComponent();
        // Leaf state comes from the child count, and hasNext tells the tree-line writer whether a
        // sibling follows.
        boolean isLeaf = nodeObject.getChildCount() == 0;
        boolean hasNext = nodeObject.getNextSibling() != null;
        // Rendered as unselected and unfocused, so exported rows carry no selection styling.
        Component component = cellRenderer.getTreeCellRendererComponent(tree, nodeObject, false, expanded, isLeaf, row, false);

        out.print("<tr valign=\"top\">\n");
        // A component that is neither a JLabel nor a JPanel produces an empty table row.
        if (component instanceof JLabel) {
            writeCell(out, path, isLeaf, hasNext, expanded, cellWriter);
            ExportUtils.writeLabel(out, (JLabel) component, rootDir);
            closeCell(out);
        } else if (component instanceof JPanel) {
            // Only panels of top-level nodes, whose parent is the root, are split into columns by
            // the cell writer. Deeper panels are written into one cell.
            if (cellWriter != null && nodeObject.getParent().getParent() == null) {
                writePanelCell(out, (JPanel) component, rootDir, cellWriter, hasNext, expanded);
            } else {
                writeCell(out, path, isLeaf, hasNext, expanded, cellWriter);
                ExportUtils.writePanel(out, (JPanel) component, rootDir);
                closeCell(out);
            }
        }
        out.print("\n</tr>\n");
    }

    private void writeCell(PrintWriter out, TreePath path, boolean isLeaf, boolean hasNext, boolean isExpanded, HtmlCellWriter cellWriter) {
        out.print("<td nowrap=\"nowrap\"");
        // With a column writer the single cell spans every column, so it lines up with the split
        // top-level rows.
        if (cellWriter != null) {
            out.print(" colspan=\"");
            out.print(cellWriter.getColumnCount());
            out.print("\"");
        }
        out.print(">");
        ExportUtils.writeTreeLines(out, path);
        ExportUtils.writeTreeHandle(out, isLeaf, hasNext, isExpanded);
    }

    private void closeCell(PrintWriter out) {
        out.print("</td>");
    }

    private void writePanelCell(PrintWriter out, JPanel parent, File rootDir, HtmlCellWriter cellWriter, boolean hasNext, boolean treeNodeExpanded) {
        Component[] subs = parent.getComponents();
        out.print("<td nowrap=\"nowrap\">");
        // The first table cell holds only the tree handle and icon, taken from the panel's first
        // component, which is cast to JLabel.
        out.print(renderLabel((JLabel) subs[0], hasNext, treeNodeExpanded, rootDir));
        out.print("</td>");
        for (int iSub = 0; iSub < subs.length; iSub++) {
            Component sub = subs[iSub];
            if (sub instanceof JLabel) {
                JLabel label = (JLabel) sub;
                if (iSub == 0) {
                    // The first label contains a tree handle.  Remove the corresponding icon.
                    label.setIcon(null);
                }
                // Each label becomes its own column through the cell writer. Non-label components
                // are skipped.
                cellWriter.writeLabel(label, out, rootDir);
            }
        }
    }

    /**
     * Renders the tree handle and the icon of a label as HTML.
     *
     * @param label the label to render
     * @param rootDir the export directory
     *
     * @return the HTML text
     */
    private String renderLabel(JLabel label, boolean hasNextSibling, boolean treeNodeExpanded, File rootDir) {
        StringWriter s = new StringWriter();
        PrintWriter out = new PrintWriter(s);
        // Always passes false as the leaf flag, so the handle is drawn for a non-leaf node.
        ExportUtils.writeTreeHandle(out, false, hasNextSibling, treeNodeExpanded);
        Icon icon = label.getIcon();
        // An ImageIconSource icon is copied into rootDir by name and referenced as an image. An
        // Exportable icon writes its own HTML. Any other icon is left out.
        if (icon instanceof ImageIconSource) {
            String name = ((ImageIconSource) icon).getName();
            ExportUtils.copyIcon(name, rootDir);
            ExportUtils.writeImage(out, name, icon.getIconWidth(), icon.getIconHeight(), false, "left");
        } else if (icon instanceof Exportable) {
            ((Exportable) icon).writeHtml(out, rootDir);
        }
        // Flushes so everything printed reaches the StringWriter before it is read.
        out.flush();
        return s.toString();
    }

    /**
     * Default implementation without a writer for column cells, so rows are written as single cells.
     *
     * @param tree
     * @param out
     */
    protected HtmlCellWriter createCellWriter(JTree tree, PrintWriter out) {
        return null;
    }

    @Override
    protected void writeXml(PrintWriter out) {
        // XML header, which is not part of the tree itself.
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeXmlTree(out, getTree());
    }

    protected void writeXmlTree(PrintWriter out, JTree jTree) {
        // The outputter is used only to escape attribute and element text.
        Format format = Format.getRawFormat();
        format.setEncoding("UTF-8");
        XMLOutputter xmlOutputter = new XMLOutputter(format);
        out.print("<tree type=\"");
        out.print(xmlOutputter.escapeAttributeEntities(getViewName()));
        out.print("\"");

        // The same parameter list the export dialog gets. Selected entries and entries without a
        // title are skipped. Each remaining entry is written as an attribute named by its
        // subtitle, with its trimmed, escaped tooltip as the value.
        ArrayList parameters = new ArrayList();
        collectParameters(parameters);
        for (Object parameter1 : parameters) {
            ItemDescriptor parameter = (ItemDescriptor) parameter1;
            if (parameter.isSelected()) {
                continue;
            }

            Object title = parameter.getTitle();
            if (title == null) {
                continue;
            }

            out.print(" ");
            out.print(parameter.getSubtitle());
            out.print("=\"");
            out.print(xmlOutputter.escapeAttributeEntities(parameter.getTooltipText().trim()));
            out.print("\"");
        }

        // Write attributes of the root node (if it is an AttributeProvider)
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) jTree.getModel().getRoot();
        // The root node writes no element of its own, so its attributes go on the tree element.
        if (rootNode instanceof AttributeProvider) {
            writeAttributes((AttributeProvider) rootNode, out, xmlOutputter);
        }

        out.print(">\n");
        writeXmlNode(rootNode, jTree, "  ", xmlOutputter, out);
        out.print("</tree>");
    }

    protected void writeXmlNode(DefaultMutableTreeNode currentNode, JTree tree, String pad, XMLOutputter xmlOutputter, PrintWriter out) {
        TreePath path = new TreePath(currentNode.getPath());
        // In silent mode every node counts as expanded, so a headless export writes the full tree.
        boolean expanded = FrontendApplication.getInstance().isSilent() || tree.isExpanded(path);
        boolean isLeaf = currentNode.getChildCount() == 0;
        // The node with no parent is treated as the root.
        if (currentNode.getParent() == null) {
            // The root node itself is not written, only its children.
            for (int iChild = 0; iChild < currentNode.getChildCount(); iChild++) {
                writeXmlNode((DefaultMutableTreeNode) currentNode.getChildAt(iChild), tree, pad, xmlOutputter, out);
            }
        } else if (currentNode instanceof AttributeProvider) {
            AttributeProvider attributeProvider = (AttributeProvider) currentNode;
            String nodeName = attributeProvider.getElementName();
            out.print(pad);
            out.print("<");
            out.print(nodeName);
            // The leaf flag reflects the actual child count, not the display state.
            if (attributeProvider.hasLeafAttribute()) {
                out.print(" leaf=\"");
                out.print(isLeaf);
                out.print('"');
            }
            writeAttributes(attributeProvider, out, xmlOutputter);
            // Children are written only for a non-leaf node that is expanded or covered by the
            // entire-tree option. A collapsed node with three children, exported from the GUI
            // without that option, becomes a self-closing element.
            if ((expanded || isShowingHiddenNodes()) && !isLeaf) {
                out.print(">\n");
                for (int iChild = 0; iChild < currentNode.getChildCount(); iChild++) {
                    writeXmlNode((DefaultMutableTreeNode) currentNode.getChildAt(iChild), tree, pad + "  ", xmlOutputter, out);
                }
                out.print(pad);
                out.print("</");
                out.print(nodeName);
                out.print(">\n");
            } else {
                // Leaf or collapsed
                out.print("/>\n");
            }
        } else if (currentNode instanceof PayloadsNode) {
            // Node holding payloads
            out.print(pad);
            // Every child of a payload node is written whatever its expansion state, and each
            // child is cast to CostItem. Nodes of any other kind are not written, and neither are
            // their children.
            out.print("<payloads type=\"");
            out.print(((PayloadsNode) currentNode).getNodeName());
            out.print("\">\n");
            for (int iChild = 0; iChild < currentNode.getChildCount(); iChild++) {
                writePayload((CostItem) currentNode.getChildAt(iChild), pad + "  ", xmlOutputter, out);
            }
            out.print(pad);
            out.print("</payloads>\n");
        }
    }

    private void writeAttributes(AttributeProvider attributeProvider, PrintWriter out, XMLOutputter xmlOutputter) {
        // The LinkedHashMap keeps attributes in the order the provider adds them. Values must be
        // Strings. Only values are escaped, while keys are printed as given.
        LinkedHashMap attrMap = new LinkedHashMap();
        attributeProvider.addAttributes(attrMap);
        for (Object objec : attrMap.entrySet()) {
            Map.Entry entry = (Map.Entry) objec;
            out.print(' ');
            out.print((String) entry.getKey());
            out.print("=\"");
            out.print(xmlOutputter.escapeAttributeEntities((String) entry.getValue()));
            out.print("\"");
        }
    }

    private void writePayload(CostItem cost, String pad, XMLOutputter xmlOutputter, PrintWriter out) {
        out.print(pad);
        out.print("<");
        out.print(cost.getElementName());
        writeAttributes(cost, out, xmlOutputter);
        out.print(">");
        // The payload text is escaped as element content and placed between the opening and
        // closing tags.
        out.print(xmlOutputter.escapeElementEntities(cost.getText()));
        out.print("</");
        out.print(cost.getElementName());
        out.print(">\n");
    }
}
