/*
 * Exports a Swing tree view to HTML and XML, building on the export dialog machinery inherited
 * from ExportView. Subclasses supply the tree, its view-filter panel and whether an entire-tree
 * mode exists. The checkbox for that mode is created in createCards, shown and restored in
 * configurePanel, and saved back in storeOptions. The HTML path walks rows and asks the tree's own
 * cell renderer for each node's component, then turns its labels into table cells, optionally
 * split into columns by a subclass-provided HtmlCellWriter. The XML path recurses from the root,
 * writing settings-provider nodes as nested elements and protocol nodes as payload lists.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.UrlImageIcon;
import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.welneria.framework.report.Exportable;
import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.ViewFilterPanel;
import com.zendeno.frontend.export.XmlFormat;
import com.zendeno.frontend.view.tree.ProtocolNode;
import com.zendeno.frontend.history.table.HtmlCellWriter;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class AbstractTreeExporter extends ExportView
{

    private static final String ENTIRE_TREE_KEY = "entireTree";
    /**
     * Created in createCards, so createCards must have run before configurePanel or isEntireTree,
     * which both dereference it.
     */
    private JCheckBox entireTreeBox;

    public AbstractTreeExporter(SectionContainer sectionContainer)
    {
        super(sectionContainer);
    }

    protected AbstractTreeExporter(SectionContainer sectionContainer, IconResources iconResources)
    {
        super(sectionContainer, iconResources);
    }

    /**
     * When false, configurePanel keeps the checkbox out of the panel and unselected, so
     * isEntireTree returns false for this exporter.
     */
    protected abstract boolean supportsEntireTree();

    /**
     * May return null, in which case validateSettings skips pushing the saved filter text.
     */
    protected abstract ViewFilterPanel getViewFilters();

    /**
     * The tree written by writeXml; the HTML writers receive their tree as a parameter instead.
     */
    protected abstract JTree getTree();

    @Override
    protected void createCards()
    {
        super.createCards();
        entireTreeBox = new JCheckBox("Export entire tree");
    }

    @Override
    protected boolean isSupported(ReportFormat reportFormat)
    {
        // Adds XML to whatever formats the parent accepts; the XML output comes from writeXml
        // below.
        return super.isSupported(reportFormat) || (reportFormat instanceof XmlFormat);
    }

    @Override
    protected void addFormatOption(List list)
    {
        super.addFormatOption(list);
        // Offers the view-filter option for every format this exporter lists.
        list.add(VIEW_FILTERS_OPTION);
    }

    @Override
    public boolean validateSettings(Properties properties, ReportFormat reportFormat)
    {
        // Filter text is applied only once the parent's checks pass; without a viewfilters
        // property the panel's text is set to an empty string.
        if(!super.validateSettings(properties, reportFormat))
            return false;
        ViewFilterPanel viewFilterPanel = getViewFilters();
        if(viewFilterPanel != null)
            viewFilterPanel.setFilterText(properties.getProperty("viewfilters", ""));
        return true;
    }

    @Override
    protected void configurePanel(JPanel jPanel, ReportFormat reportFormat)
    {
        super.configurePanel(jPanel, reportFormat);
        // Forcing the box off here keeps isEntireTree false for trees without that mode, whatever
        // value was stored before.
        if(!supportsEntireTree())
            entireTreeBox.setSelected(false);
        else
        {
            jPanel.add(entireTreeBox);
            // Restores the choice that storeOptions wrote into the format's translations,
            // defaulting to off.
            entireTreeBox.setSelected(readBoolean(reportFormat, "entireTree", false));
        }
    }

    @Override
    protected void storeOptions(ReportFormat reportFormat)
    {
        super.storeOptions(reportFormat);
        // Stored as the text true or false, which configurePanel reads back with readBoolean.
        reportFormat.getTranslations().put("entireTree", Boolean.toString(isEntireTree()));
    }

    protected boolean isEntireTree()
    {
        return entireTreeBox.isSelected();
    }

    /**
     * Writes a style block and a borderless table with one row per node; images used by labels are
     * written beside the target file, starting with the menu images copied up front.
     */
    protected void writeTreeHtml(JTree jtree, PrintWriter printwriter, File file)
    {
        TreeCellRenderer treecellrenderer = jtree.getCellRenderer();
        HtmlUtils.copyMenuImages(file);
        printwriter.print("<style>th {border:1px solid #BBBBBB;padding: 3px; margin-bottom: 3px}\n");
        printwriter.print("td {whitespace:nowrap; padding: 0 3px}</style>");
        printwriter.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-collapse:collapse;\">\n");
        // Null unless a subclass overrides getColumnInfo; with null, each row is a single cell and
        // panel components are flattened into it.
        HtmlCellWriter htmlcellwriter = getColumnInfo(jtree, printwriter);
        // Either every node below the root or only the currently visible rows
        if(isEntireTree() && !FrontendApplication.getInstance().isConsoleMode())
        {
            // Entire-tree mode needs both the checkbox and a non-console run; it walks the model
            // in preorder so each parent comes before its children, skipping the root itself.
            DefaultMutableTreeNode defaultmutabletreenode = (DefaultMutableTreeNode)jtree.getModel().getRoot();
            Enumeration enumeration = defaultmutabletreenode.preorderEnumeration();
            int k;
            // k counts only the rows actually written, so the root's first child gets row 0.
            for(k = 0; enumeration.hasMoreElements();)
            {
                DefaultMutableTreeNode defaultmutabletreenode1 = (DefaultMutableTreeNode)enumeration.nextElement();
                if(defaultmutabletreenode1 != defaultmutabletreenode)
                {
                    TreePath treepath = new TreePath(defaultmutabletreenode1.getPath());
                    // Every node is rendered as expanded here, since collapsed subtrees are
                    // written too.
                    writeTreeRow(treepath, treecellrenderer, jtree, true, k++, htmlcellwriter, printwriter, file);
                }
            }

        } else
        {
            // Otherwise only the rows the tree currently shows are written, each with its real
            // expansion state.
            int i = jtree.getRowCount();
            for(int j = 0; j < i; j++)
                writeTreeRow(jtree.getPathForRow(j), treecellrenderer, jtree, jtree.isExpanded(j), j, htmlcellwriter, printwriter, file);

        }
        printwriter.print("</table>");
    }

    /**
     * Writes one table row for a node: the leaf and next-sibling flags drive the branch glyphs,
     * and the renderer is asked for an unselected, unfocused component so the tree's current
     * selection does not change the output. A JLabel becomes one cell; a JPanel is split into
     * column cells only for direct children of the root when a column writer exists, otherwise its
     * visible labels are joined in one cell. Any other component leaves an empty row.
     */
    private void writeTreeRow(TreePath treepath, TreeCellRenderer treecellrenderer, JTree jtree, boolean flag, int i, HtmlCellWriter htmlcellwriter, PrintWriter printwriter, File file)
    {
        DefaultMutableTreeNode defaultmutabletreenode = (DefaultMutableTreeNode)treepath.getLastPathComponent();
        boolean flag1 = defaultmutabletreenode.getChildCount() == 0;
        boolean flag2 = defaultmutabletreenode.getNextSibling() != null;
        Component component = treecellrenderer.getTreeCellRendererComponent(jtree, defaultmutabletreenode, false, flag, flag1, i, false);
        printwriter.print("<tr valign=\"top\">\n");
        if(component instanceof JLabel)
        {
            writeLabelCell(printwriter, treepath, flag1, flag2, flag, htmlcellwriter);
            HtmlUtils.printLabel(printwriter, (JLabel)component, file);
            closeCell(printwriter);
        } else
        if(component instanceof JPanel)
            if(htmlcellwriter != null && defaultmutabletreenode.getParent().getParent() == null)
                writePanelCell(printwriter, (JPanel)component, file, htmlcellwriter, flag2, flag);
            else
            {
                writeLabelCell(printwriter, treepath, flag1, flag2, flag, htmlcellwriter);
                // Hidden labels are skipped, so the cell holds only what the renderer made
                // visible.
                for(Component label : ((JPanel)component).getComponents())
                    if(label instanceof JLabel && label.isVisible())
                        HtmlUtils.printLabel(printwriter, (JLabel)label, file);
                closeCell(printwriter);
            }
        printwriter.print("\n</tr>\n");
    }

    /**
     * Opens a cell and prints indentation for the path depth plus the branch glyph; with a column
     * writer the cell spans every column so this single cell fills the table width. The caller
     * prints the content and closes the cell.
     */
    private void writeLabelCell(PrintWriter printwriter, TreePath treepath, boolean flag, boolean flag1, boolean flag2, HtmlCellWriter htmlcellwriter)
    {
        printwriter.print("<td nowrap=\"nowrap\"");
        if(htmlcellwriter != null)
        {
            printwriter.print(" colspan=\"");
            printwriter.print(htmlcellwriter.getColumnCount());
            printwriter.print("\"");
        }
        printwriter.print(">");
        HtmlUtils.printTreeIndent(printwriter, treepath);
        // Argument order is leaf, has-next-sibling, expanded, matching how writeTreeRow passes its
        // flags.
        HtmlUtils.printTreeBranch(printwriter, flag, flag1, flag2);
    }

    private void closeCell(PrintWriter printwriter)
    {
        printwriter.print("</td>");
    }

    /**
     * Splits a renderer panel into columns: the first cell holds only the branch glyph and the
     * first label's icon, then each JLabel in the panel, in order, is handed to the column writer.
     * The first component must be a JLabel, as it is cast without a check.
     */
    private void writePanelCell(PrintWriter printwriter, JPanel jpanel, File file, HtmlCellWriter htmlcellwriter, boolean flag, boolean flag1)
    {
        Component acomponent[] = jpanel.getComponents();
        printwriter.print("<td nowrap=\"nowrap\">");
        // Here flag is has-next-sibling and flag1 is expanded; renderLabelHtml always passes leaf
        // as false.
        printwriter.print(renderLabelHtml((JLabel)acomponent[0], flag, flag1, file));
        printwriter.print("</td>");
        for(int i = 0; i < acomponent.length; i++)
        {
            Component component = acomponent[i];
            if(component instanceof JLabel)
            {
                JLabel jlabel = (JLabel)component;
                if(i == 0)
                    jlabel.setIcon(null);
                htmlcellwriter.writeLabelCell(jlabel, printwriter, file);
            }
        }

    }

    /**
     * Builds the tree cell text in memory: a non-leaf branch glyph followed by the label's icon. A
     * UrlImageIcon's description serves as the image name and the image is saved on a white
     * background next to the export file; an HtmlWritable icon writes its own HTML; any other icon
     * adds nothing.
     */
    private String renderLabelHtml(JLabel jlabel, boolean flag, boolean flag1, File file)
    {
        StringWriter stringwriter = new StringWriter();
        PrintWriter printwriter = new PrintWriter(stringwriter);
        HtmlUtils.printTreeBranch(printwriter, false, flag, flag1);
        Icon icon = jlabel.getIcon();
        if(icon instanceof UrlImageIcon)
        {
            String s = ((UrlImageIcon)icon).getDescription();
            HtmlUtils.saveImageOnWhite(s, file);
            HtmlUtils.printImageTag(printwriter, s, icon.getIconWidth(), icon.getIconHeight(), false, "left");
        } else
        if(icon instanceof HtmlWritable)
            ((HtmlWritable)icon).writeHtml(printwriter, file);
        // Flushes so all printed text reaches the StringWriter before it is read.
        printwriter.flush();
        return stringwriter.toString();
    }

    /**
     * Hook for multi-column trees; the default null keeps every row to one cell without a colspan.
     */
    protected HtmlCellWriter getColumnInfo(JTree jtree, PrintWriter printwriter)
    {
        return null;
    }

    /**
     * Renders the treemap to an image, saves it under a name made unique for the target, embeds
     * it, then lets each of the component's exportables append its own output after the image.
     */
    protected void writeTreemapHtml(TreeMapComponent f1, PrintWriter printwriter, File file)
    {
        BufferedImage bufferedimage = f1.createImage();
        String s = HtmlUtils.uniqueImageName("treemap", file);
        HtmlUtils.writeImage(bufferedimage, s, file);
        HtmlUtils.printImage(printwriter, s, bufferedimage.getWidth(), bufferedimage.getHeight(), false);
        Exportable exportable;
        // The export call sits in the loop's update part, so each exportable is exported right
        // after it is fetched.
        for(java.util.Iterator iterator = f1.getExportables().iterator(); iterator.hasNext(); exportable.export(printwriter, file))
            exportable = (Exportable)iterator.next();

    }

    @Override
    protected void writeXml(PrintWriter printwriter)
    {
        // The declared encoding matches the UTF-8 set on the outputter in writeTreeXml.
        printwriter.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeTreeXml(printwriter, getTree());
    }

    /**
     * Writes a tree element whose type attribute is the view title, then item attributes, then the
     * nodes below the root indented two spaces per level. The raw format adds no layout; the
     * outputter is used here only to escape attribute and element text.
     */
    protected void writeTreeXml(PrintWriter printwriter, JTree jtree)
    {
        Format format = Format.getRawFormat();
        format.setEncoding("UTF-8");
        XMLOutputter xmloutputter = new XMLOutputter(format);
        printwriter.print("<tree type=\"");
        printwriter.print(xmloutputter.escapeAttributeEntities(getTitle()));
        printwriter.print("\"");
        ArrayList arraylist = new ArrayList();
        // Items come from the same list used for HTML export; those not selected become attributes
        // named by their camel-cased name with their trimmed description as value, and items
        // without a name are skipped.
        addHtmlItems(arraylist);
        SelectableItem selectableitem;
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext();)
        {
            selectableitem = (SelectableItem)iterator.next();
            if(!selectableitem.isSelected())
            {
                String s = selectableitem.getName();
                if(s != null)
                {
                    String s1 = toXmlElementName(s);
                    printwriter.print(" ");
                    printwriter.print(s1);
                    printwriter.print("=\"");
                    printwriter.print(xmloutputter.escapeAttributeEntities(selectableitem.getDescription().trim()));
                    printwriter.print("\"");
                }
            }
        }

        printwriter.print(">\n");
        writeNodeXml((DefaultMutableTreeNode)jtree.getModel().getRoot(), jtree, "  ", xmloutputter, printwriter);
        printwriter.print("</tree>");
    }

    // Turns a label into a camel-case name, dropping whitespace
    private String toXmlElementName(String s)
    {
        // Leading and trailing whitespace is trimmed first. Example: Thread status gives
        // threadStatus; after whitespace, characters that cannot start a Java identifier are
        // dropped while the flag stays set, so Max 2nd gives maxNd.
        StringBuffer stringbuffer = new StringBuffer();
        char ac[] = s.trim().toCharArray();
        boolean flag = false;
        int i = 0;
        for(int j = ac.length; i < j; i++)
        {
            char c1 = ac[i];
            if(Character.isWhitespace(c1))
            {
                flag = true;
                continue;
            }
            char c2;
            if(flag)
            {
                if(!Character.isJavaIdentifierStart(c1))
                    continue;
                c2 = Character.toUpperCase(c1);
            } else
            {
                c2 = Character.toLowerCase(c1);
            }
            flag = false;
            stringbuffer.append(c2);
        }

        return stringbuffer.toString();
    }

    /**
     * Recursive writer keyed on node type: the root writes nothing itself, only its children at
     * the same indent; a SettingsProvider becomes an element named by its settings key with its
     * settings as attributes; a ProtocolNode becomes a payloads element listing its children.
     * Nodes of any other type are left out together with their subtrees, and a node that is both
     * kinds takes the SettingsProvider branch.
     */
    protected void writeNodeXml(DefaultMutableTreeNode defaultmutabletreenode, JTree jtree, String s, XMLOutputter xmloutputter, PrintWriter printwriter)
    {
        TreePath treepath = new TreePath(defaultmutabletreenode.getPath());
        boolean flag = jtree.isExpanded(treepath);
        boolean flag1 = defaultmutabletreenode.getChildCount() == 0;
        if(defaultmutabletreenode.getParent() == null)
        {
            for(int i = 0; i < defaultmutabletreenode.getChildCount(); i++)
            {
                DefaultMutableTreeNode defaultmutabletreenode1 = (DefaultMutableTreeNode)defaultmutabletreenode.getChildAt(i);
                writeNodeXml(defaultmutabletreenode1, jtree, s, xmloutputter, printwriter);
            }

        } else
        if(defaultmutabletreenode instanceof SettingsProvider)
        {
            SettingsProvider settingsprovider = (SettingsProvider)defaultmutabletreenode;
            String s1 = settingsprovider.getSettingsKey();
            printwriter.print(s);
            printwriter.print("<");
            printwriter.print(s1);
            // Only providers that enable settings get the leaf attribute, printed as true or
            // false.
            if(settingsprovider.isSettingsEnabled())
            {
                printwriter.print(" leaf=\"");
                printwriter.print(flag1);
                printwriter.print('"');
            }
            writeNodeAttributes(settingsprovider, printwriter, xmloutputter);
            // Children are written when the node is expanded or entire-tree mode is on; a leaf, or
            // a collapsed node outside that mode, becomes a self-closing element.
            if((flag || isEntireTree()) && !flag1)
            {
                printwriter.print(">\n");
                for(int k = 0; k < defaultmutabletreenode.getChildCount(); k++)
                {
                    DefaultMutableTreeNode defaultmutabletreenode2 = (DefaultMutableTreeNode)defaultmutabletreenode.getChildAt(k);
                    // Each nesting level adds two spaces to the indent.
                    writeNodeXml(defaultmutabletreenode2, jtree, (new StringBuilder()).append(s).append("  ").toString(), xmloutputter, printwriter);
                }

                printwriter.print(s);
                printwriter.print("</");
                printwriter.print(s1);
                printwriter.print(">\n");
            } else
            {
                printwriter.print("/>\n");
            }
        } else
        if(defaultmutabletreenode instanceof ProtocolNode)
        {
            printwriter.print(s);
            printwriter.print("<payloads type=\"");
            printwriter.print(defaultmutabletreenode.toString());
            printwriter.print("\">\n");
            for(int j = 0; j < defaultmutabletreenode.getChildCount(); j++)
            {
                // Every child of a protocol node is cast to PayloadNode, so a child of any other
                // type fails here.
                PayloadNode payloadnode = (PayloadNode)defaultmutabletreenode.getChildAt(j);
                writePayloadXml(payloadnode, (new StringBuilder()).append(s).append("  ").toString(), xmloutputter, printwriter);
            }

            printwriter.print(s);
            printwriter.print("</payloads>\n");
        }
    }

    /**
     * Writes each setting as a key="value" attribute; the LinkedHashMap keeps the order in which
     * loadSettings put them, and only the values are escaped.
     */
    private void writeNodeAttributes(SettingsProvider settingsprovider, PrintWriter printwriter, XMLOutputter xmloutputter)
    {
        LinkedHashMap linkedhashmap = new LinkedHashMap();
        settingsprovider.loadSettings(linkedhashmap);
        Map.Entry entry;
        // The closing quote is printed in the loop's update part, after each attribute's value.
        for(Iterator iterator = linkedhashmap.entrySet().iterator(); iterator.hasNext(); printwriter.print("\""))
        {
            entry = (Map.Entry)iterator.next();
            printwriter.print(' ');
            printwriter.print((String)entry.getKey());
            printwriter.print("=\"");
            printwriter.print(xmloutputter.escapeAttributeEntities((String)entry.getValue()));
        }

    }

    /**
     * Writes a payload on one line: its settings key as element name, its settings as attributes
     * (time and count from PayloadNode's own loadSettings), and the escaped description as text.
     */
    private void writePayloadXml(PayloadNode payloadnode, String s, XMLOutputter xmloutputter, PrintWriter printwriter)
    {
        printwriter.print(s);
        printwriter.print("<");
        printwriter.print(payloadnode.getSettingsKey());
        writeNodeAttributes(payloadnode, printwriter, xmloutputter);
        printwriter.print(">");
        printwriter.print(xmloutputter.escapeElementEntities(payloadnode.getDescription()));
        printwriter.print("</");
        printwriter.print(payloadnode.getSettingsKey());
        printwriter.print(">\n");
    }
}
