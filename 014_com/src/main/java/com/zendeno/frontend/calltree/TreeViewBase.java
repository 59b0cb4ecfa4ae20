/*
 * Exports a profiler tree view as HTML or XML and folds its optional filter panel into export
 * setup. Subclasses supply the JTree, the renderer and the filter panel. The CLI option, header
 * and export-option hooks call the superclass first and then defer to that panel when it is not
 * null. HTML export walks either the visible rows or, when the export-all-nodes setting is on and
 * the application is not headless, every node in preorder. It renders each node through the tree's
 * cell renderer into a table row. XML export writes a tree element whose attributes come from the
 * header descriptors and the root, then recurses through FilterNode and CallTreeNode children.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.export.Exportable;
import com.welneria.framework.export.ImageUtils;
import com.welneria.framework.gui.IconLoader2;
import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.zendeno.cli.CliOption;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ExportDialog;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.calltree.nodes.CallTreeNode;
import com.zendeno.frontend.table.HtmlCellWriter;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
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

public abstract class TreeViewBase<F extends ProfilerWindow> extends ExportableView<F> {

    public TreeViewBase(SectionPanel<F> sectionPanel) {
        super(sectionPanel);
    }

    protected TreeViewBase(SectionPanel<F> sectionPanel, ViewColumn<F> viewColumn) {
        super(sectionPanel, viewColumn);
    }

    protected abstract boolean isExpandAll();

    public abstract ViewFilterPanel<?> getTreeExtension();

    protected abstract JTree getTree();

    protected abstract TreeCellRenderer getCellRenderer();

    @Override
    public JComponent getMainComponent() {
        return getTree();
    }

    @Override
    protected boolean isFormatSupported(ExportFormat format) {
        // Adds XML to whatever formats the superclass accepts.
        return super.isFormatSupported(format) || format == ExportFormat.XML;
    }

    @Override
    protected void addFormatOption(List<CliOption> options) {
        super.addFormatOption(options);
        ViewFilterPanel<?> view = getTreeExtension();
        if (view != null) {
            view.addCliOptions(options);
        }
    }

    @Override
    public boolean configureExport(Properties options, ExportFormat format) {
        // Stops at the first rejection. Without a filter panel, only the superclass check decides.
        if (!super.configureExport(options, format)) {
            return false;
        }
        ViewFilterPanel<?> view = getTreeExtension();
        if (view != null) {
            if (!view.applyExportOptions(options)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected ExportDialog<TreeViewBase> createExportDialog(Window parent) {
        return new TreeExportDialog(parent, this);
    }

    /**
     * Whether exports should contain all nodes of the tree instead of only the visible rows.
     */
    protected boolean isPreorderExport() {
        return ProfilerConfig.getInstance().getSettingsStore().getExportSettings().isExportAllNodes();
    }

    @Override
    protected void collectHeaders(List<ActionDescriptor> descrs) {
        super.collectHeaders(descrs);
        ViewFilterPanel<?> view = getTreeExtension();
        if (view != null) {
            view.addHeaderDescriptors(descrs);
        }
    }

    /**
     * Writes a style block and an HTML table with one row per tree node. The optional header
     * writer decides whether top-level panel rows are split into cells.
     */
    protected void writeHtmlTree(JTree tree, PrintWriter out, File outputDir) {
        TreeCellRenderer rend = tree.getCellRenderer();

        ImageUtils.prepareOutputDir(outputDir);

        out.print("<style>" +
                "th {border:1px solid #BBBBBB;padding: 3px; margin-bottom: 3px}\n" +
                "td {whitespace:nowrap; padding: 0 3px}</style>");
        out.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-collapse:collapse;\">\n");
        HtmlCellWriter tableHeader = getTableHeader(tree, out);

        int rowCount = 0;
        // Preorder mode covers collapsed nodes too, and every row is written as expanded. In
        // headless mode only the tree's current rows are written.
        if (isPreorderExport() && !FrontendApplication.getInstance().isHeadless()) {
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
            Enumeration descendants = rootNode.preorderEnumeration();
            while (descendants.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) descendants.nextElement();

                // The root gets no row, so numbering starts at its first child with row 0.
                if (node == rootNode) {
                    continue;
                }

                TreePath path = new TreePath(node.getPath());
                writeRow(path, rend, tree, true, rowCount++, tableHeader, out, outputDir);
            }
        } else {
            for (int i = 0, n = tree.getRowCount(); i < n; ++i) {
                TreePath path = tree.getPathForRow(i);
                // Row mode passes the real expansion state and the JTree row index to the
                // renderer.
                writeRow(path, rend, tree, tree.isExpanded(i), i, tableHeader, out, outputDir);
            }
        }
        out.print("</table>");
    }

    private void writeRow(TreePath path, TreeCellRenderer rend, JTree tree, boolean expanded, int row, HtmlCellWriter tableHeader, PrintWriter out, File outputDir) {
        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) path.getLastPathComponent();
        boolean leaf = tn.getChildCount() == 0;
        // True when the node has a following sibling; the value goes unchanged to writeTreeHandle
        // and writePanelCells.
        boolean lastChild = tn.getNextSibling() != null;
        // Rendered unselected and without focus, so export output does not depend on the current
        // selection.
        Component label = rend.getTreeCellRendererComponent(tree, tn, false, expanded, leaf, row, false);
        out.print("<tr valign=\"top\">\n");
        if (label instanceof JLabel) {
            writeRowHeaderCell(out, path, leaf, lastChild, expanded, tableHeader);
            ImageUtils.writeLabel(out, (JLabel) label, outputDir);
            writeHtml(out);
        } else if (label instanceof JPanel) {
            // Only children of the root are split into per-column cells, and only when a header
            // writer exists; deeper panel rows stay a single spanning cell.
            if (tableHeader != null && tn.getParent().getParent() == null) {
                writePanelCells(out, (JPanel) label, outputDir, tableHeader, lastChild, expanded);
            } else {
                writeRowHeaderCell(out, path, leaf, lastChild, expanded, tableHeader);
                ImageUtils.writePanel(out, (JPanel) label, outputDir);
                writeHtml(out);
            }
        }
        out.print("\n</tr>\n");
    }

    /**
     * Opens a cell but leaves it open; the caller writes the label or panel content, then
     * writeHtml closes it. With a header, colspan makes the cell span every header column.
     */
    private void writeRowHeaderCell(PrintWriter out, TreePath path, boolean leaf, boolean lastChild, boolean expanded, HtmlCellWriter tableHeader) {
        out.print("<td nowrap=\"nowrap\"");
        if (tableHeader != null) {
            out.print(" colspan=\"");
            out.print(tableHeader.getColumnSpan());
            out.print("\"");
        }
        out.print(">");
        ImageUtils.writeIndent(out, path);
        ImageUtils.writeTreeHandle(out, leaf, lastChild, expanded);
    }

    private void writeHtml(PrintWriter out) {
        out.print("</td>");
    }

    private void writePanelCells(PrintWriter out, JPanel panel, File outputDir, HtmlCellWriter tableHeader, boolean lastChild, boolean expanded) {

        Component[] components = panel.getComponents();
        out.print("<td nowrap=\"nowrap\">");
        // Requires a non-empty panel whose first component is a JLabel, because the cast is
        // unchecked.
        out.print(renderLabelHtml((JLabel) components[0], lastChild, expanded, outputDir));
        out.print("</td>");
        for (int i = 0; i < components.length; i++) {
            Component c = components[i];
            if (c instanceof JLabel) {
                JLabel l = (JLabel) c;
                if (i == 0) {
                    // The first label's icon already appeared in the handle cell, so it is removed
                    // from the renderer's label before the header writer writes that label again.
                    l.setIcon(null);
                }
                tableHeader.writeCell(l, out, outputDir);
            }
        }
    }

    /**
     * Builds the HTML in a string buffer so it can be emitted in one print. The handle is always
     * drawn as a non-leaf. IconLoader2 icons are copied into outputDir and referenced, Exportable
     * icons write themselves, and any other icon is left out.
     */
    private String renderLabelHtml(JLabel label, boolean lastChild, boolean expanded, File outputDir) {
        StringWriter buf = new StringWriter();
        PrintWriter out = new PrintWriter(buf);
        ImageUtils.writeTreeHandle(out, false, lastChild, expanded);
        Icon icon = label.getIcon();
        if (icon instanceof IconLoader2) {
            String id = ((IconLoader2) icon).getImageName();
            ImageUtils.copyIcon(id, outputDir);
            ImageUtils.writeAlignedImage(out, id, icon.getIconWidth(), icon.getIconHeight(), false, "left");
        } else if (icon instanceof Exportable) {
            ((Exportable) icon).exportHtml(out, outputDir);
        }
        out.flush();
        return buf.toString();
    }

    /**
     * The default null makes writeRowHeaderCell omit colspan and keeps every panel row as a whole
     * panel.
     */
    protected HtmlCellWriter getTableHeader(JTree tree, PrintWriter out) {
        return null;
    }

    protected void writeTreeMap(TreeMapComponent treeMapViewer, PrintWriter out, File outputDir) {
        BufferedImage image = treeMapViewer.createImage();
        // A unique name keeps several tree maps exported into the same directory from overwriting
        // each other.
        String id = ImageUtils.createUniqueImageName("treemap", outputDir);
        ImageUtils.saveImage(image, id, outputDir);
        ImageUtils.writeImage(out, id, image.getWidth(), image.getHeight(), false);
        // After the map image, each of the component's exportables appends its own HTML.
        for (Exportable exportable : treeMapViewer.getExportables()) {
            exportable.exportHtml(out, outputDir);
        }
    }

    @Override
    protected void writeXml(PrintWriter out) {
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeXmlTree(out, getTree());
    }

    protected void writeXmlTree(PrintWriter out, JTree tree) {
        // The outputter is used only for escaping attribute and element text; the markup itself is
        // printed by hand.
        Format format = Format.getRawFormat();
        format.setEncoding("UTF-8");

        XMLOutputter xmlOut = new XMLOutputter(format);

        out.print("<tree type=\"");
        out.print(xmlOut.escapeAttributeEntities(getTitleText()));
        out.print("\"");

        ArrayList<ActionDescriptor> descriptors = new ArrayList<ActionDescriptor>();
        collectHeaders(descriptors);
        for (ActionDescriptor descriptor : descriptors) {
            // Selected descriptors and descriptors without a label add no attribute. The rest use
            // the trimmed, escaped tooltip as the value.
            if (descriptor.isSelected()) {
                continue;
            }
            String label = descriptor.getLabel();
            if (label == null) {
                continue;
            }

            // Disabled descriptors get a camel-cased name from stripMarkers, so their labels can
            // still serve as attribute names.
            String name = descriptor.isEnabled() ? label : stripMarkers(label);
            out.print(" ");
            out.print(name);
            out.print("=\"");
            out.print(xmlOut.escapeAttributeEntities(descriptor.getTooltip().trim()));
            out.print("\"");
        }

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        if (root instanceof FilterNode) {
            writeAttributes((FilterNode) root, out, xmlOut);
        }

        out.print(">\n");
        writeNode(root, tree, "  ", xmlOut, out);
        out.print("</tree>");
    }

    /**
     * Converts a label to camel case. For example, "  Thread status " trims to "Thread status",
     * gives "thread" in lower case, and the space makes 's' upper case, yielding "threadStatus".
     * Right after whitespace, characters that cannot start a Java identifier are dropped and
     * capitalisation carries on, so "a (b" becomes "aB". Such characters inside a word are kept.
     */
    private String stripMarkers(String label) {
        StringBuilder stripped = new StringBuilder();
        boolean capital = false;
        for (char c : label.trim().toCharArray()) {
            if (Character.isWhitespace(c)) {
                capital = true;
                continue;
            }

            if (capital) {
                if (!Character.isJavaIdentifierStart(c)) {
                    continue;
                }
                c = Character.toUpperCase(c);
            } else {
                c = Character.toLowerCase(c);
            }

            capital = false;
            stripped.append(c);
        }
        return stripped.toString();
    }

    protected void writeNode(DefaultMutableTreeNode tn, JTree tree, String indent, XMLOutputter xmlOut, PrintWriter out) {
        TreePath path = new TreePath(tn.getPath());
        // Headless export treats every node as expanded.
        boolean expanded = FrontendApplication.getInstance().isHeadless() || tree.isExpanded(path);
        boolean leaf = tn.getChildCount() == 0;

        // The root itself writes no element; its children are written at the same indent.
        if (tn.getParent() == null) {
            // root node --> write children

            for (int i = 0, l = tn.getChildCount(); i < l; ++i) {
                writeNode((DefaultMutableTreeNode) tn.getChildAt(i), tree, indent, xmlOut, out);
            }
        } else if (tn instanceof FilterNode) {
            FilterNode fn = (FilterNode) tn;

            String tag = fn.getKind();

            out.print(indent);
            out.print("<");
            out.print(tag);
            // Only expandable filter nodes carry a leaf attribute.
            if (fn.isExpandable()) {
                out.print(" leaf=\"");
                out.print(leaf);
                out.print('\"');
            }
            writeAttributes(fn, out, xmlOut);

            // Self-closes leaves, and collapsed nodes when not in preorder mode, so their children
            // are left out.
            if (!(expanded || isPreorderExport()) || leaf) {
                out.print("/>\n");
            } else {
                out.print(">\n");

                for (int i = 0, l = tn.getChildCount(); i < l; ++i) {
                    writeNode((DefaultMutableTreeNode) tn.getChildAt(i), tree, indent + "  ", xmlOut, out);
                }

                out.print(indent);
                out.print("</");
                out.print(tag);
                out.print(">\n");
            }
        } else if (tn instanceof CallTreeNode) {
            out.print(indent);
            out.print("<payloads type=\"");
            out.print(((CallTreeNode) tn).getLabel());
            out.print("\">\n");
            for (int i = 0, l = tn.getChildCount(); i < l; ++i) {
                writePayload((TimedNode) tn.getChildAt(i), indent + "  ", xmlOut, out);
            }
            out.print(indent);
            out.print("</payloads>\n");
        }
    }

    private void writeAttributes(FilterNode fn, PrintWriter out, XMLOutputter xmlOut) {

        // LinkedHashMap keeps the order in which fillProperties adds entries, so attributes appear
        // in that order. Only values are escaped; keys are printed as given.
        LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
        fn.fillProperties(attributes);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            out.print(' ');
            out.print(entry.getKey());
            out.print("=\"");
            out.print(xmlOut.escapeAttributeEntities(entry.getValue()));
            out.print("\"");
        }
    }

    /**
     * Writes the payload as one element named by its kind, with its properties as attributes and
     * its escaped label text as content.
     */
    private void writePayload(TimedNode node, String indent, XMLOutputter xmlOut, PrintWriter out) {
        out.print(indent);
        out.print("<");
        out.print(node.getKind());

        writeAttributes(node, out, xmlOut);

        out.print(">");
        out.print(xmlOut.escapeElementEntities(node.getLabelText()));
        out.print("</");
        out.print(node.getKind());
        out.print(">\n");
    }
}
