/*
 * Exports a view's tree as an HTML table or as an XML document, on top of the selection export
 * view it extends. HTML rows come from running each node through the tree's own cell renderer and
 * converting the resulting label or panel. XML elements come from nodes that implement XmlNode,
 * with group nodes wrapped as payload lists. An optional entire-tree check box, stored under the
 * entireTree key, widens both exports from the visible rows to every node. Subclasses supply the
 * tree, its view filter and whether entire-tree export is offered.
 */
package com.zendeno.frontend.E.A.treeview;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.view.ExportContext;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.window.view.TableContext;
import com.zendeno.frontend.window.view.TableRowSource;
import com.zendeno.frontend.window.view.ViewFilter;
import com.zendeno.frontend.window.view.nodes.GroupNode;
import com.zendeno.frontend.table.HtmlCellWriter;
import com.sylanex.export.HtmlEscaper;
import com.sylanex.export.HtmlExportable;
import com.sylanex.widgets.ResourceIcon;
import com.sylanex.widgets.treemap.Treemap;

import java.awt.Component;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class TreeExporter <Window extends BaseWindow> extends SelectionView <Window> {

  private static final String ENTIRE_TREE_KEY = "entireTree";

  /**
   * Created in initUi. addOptions, saveSettings and isEntireTree all read it, so initUi has to run
   * before them.
   */
  private JCheckBox entireTreeBox;


  public TreeExporter (TableContext <Window> context) {
    super(context);
  }


  protected TreeExporter (TableContext <Window> context, TableRowSource <Window> extension) {
    super(context, extension);
  }


  protected abstract boolean supportsEntireTree ();


  protected abstract ViewFilter getViewFilter ();


  protected abstract JTree getTree ();


  @Override
  protected void initUi () {
    super.initUi();
    entireTreeBox = new JCheckBox("Export entire tree");
  }


  @Override
  protected boolean isExportable (ExportContext.ExportSettings settings) {
    // Full export option sets are accepted in addition to whatever the base class accepts.
    return super.isExportable(settings) || settings instanceof ExportContext.ExportOptions;
  }


  @Override
  protected void addExtraItems (List<CliOption> options) {
    super.addExtraItems(options);
    // Appends the inherited extraOption after the base class's items.
    options.add(extraOption);
  }


  @Override
  public boolean loadSettings (Properties properties, ExportContext.ExportSettings settings) {
    // If the base load fails, the method stops here and the view filter is left untouched.
    if (!super.loadSettings(properties, settings)) {
      return false;
    }

    ViewFilter filter = getViewFilter();
    if (filter != null) {
      // A missing viewfilters property sets an empty filter text.
      filter.setFilterText(properties.getProperty("viewfilters", ""));
    }
    return true;
  }


  @Override
  protected void addOptions (JPanel optionsPanel, ExportContext.ExportSettings settings) {
    super.addOptions(optionsPanel, settings);

    // When the view cannot export the whole tree, the box is hidden and deselected, so
    // isEntireTree stays false. Otherwise its saved state is restored, defaulting to false.
    if (!supportsEntireTree()) {
      entireTreeBox.setSelected(false);
    }
    else {
      optionsPanel.add(entireTreeBox);
      entireTreeBox.setSelected(readBoolean(settings, ENTIRE_TREE_KEY, false));
    }
  }


  @Override
  protected void saveSettings (ExportContext.ExportSettings settings) {
    super.saveSettings(settings);
    // Stored as the string true or false so that addOptions can read it back.
    settings.getProperties().put(ENTIRE_TREE_KEY, Boolean.toString(isEntireTree()));
  }


  protected boolean isEntireTree () {
    return entireTreeBox.isSelected();
  }


  /**
   * Writes the styles, the table start, one row per node and the table end. The export directory
   * is prepared before any row copies icons into it.
   */
  protected void writeHtmlTable (JTree tree, PrintWriter pw, File dir) {
    TreeCellRenderer renderer = tree.getCellRenderer();

    HtmlEscaper.prepareExportDirectory(dir);

    pw.print("<style>th {border:1px solid #BBBBBB;padding: 3px; margin-bottom: 3px}\n" +
        "td {whitespace:nowrap;}</style>");

    pw.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-collapse:collapse;\">\n");

    HtmlCellWriter cellWriter = getColumnLayout(tree, pw);

    // The whole-tree walk runs only when a GUI exists; without one, the visible rows are written
    // even if the box is set. The walk is preorder, skips the root, treats every node as expanded
    // and numbers rows from 0.
    if (isEntireTree() && !FrontendApplication.getInstance().isNoGui()) {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
      Enumeration enumeration = root.preorderEnumeration();
      int row = 0;
      while (enumeration.hasMoreElements()) {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumeration.nextElement();
        if (treeNode == root) {
          continue;
        }
        TreePath path = new TreePath(treeNode.getPath());
        writeRow(path, renderer, tree, true, row++, cellWriter, pw, dir);
      }
    }
    else {
      // Writes exactly the rows the JTree currently shows, each with its real expansion state.
      int rowCount = tree.getRowCount();
      for (int i = 0; i < rowCount; i++) {
        TreePath path = tree.getPathForRow(i);
        boolean expanded = tree.isExpanded(i);
        writeRow(path, renderer, tree, expanded, i, cellWriter, pw, dir);
      }
    }

    pw.print("</table>");
  }


  private void writeRow (
      TreePath path,
      TreeCellRenderer renderer,
      JTree tree,
      boolean expanded,
      int row,
      HtmlCellWriter cellWriter,
      PrintWriter pw,
      File dir) {

    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
    // Leaf here means having no children, whatever the model's own leaf rule says. The sibling
    // flag selects the tree handle drawn for the row.
    boolean leaf = node.getChildCount() == 0;
    boolean hasNextSibling = node.getNextSibling() != null;

    // The renderer is asked for an unselected, unfocused cell, so the export does not reflect the
    // current selection.
    Component rendererComponent = renderer.getTreeCellRendererComponent(
        tree, node, false, expanded, leaf, row, false);
    pw.print("<tr valign=\"top\">\n");

    if (rendererComponent instanceof JLabel) {
      writeCellStart(pw, path, leaf, hasNextSibling, expanded, cellWriter);
      HtmlEscaper.writeLabel(pw, (JLabel) rendererComponent, dir);
      writeCellEnd(pw);
    }
    else if (rendererComponent instanceof JPanel) {
      // A panel is split into per-column cells only when a column layout exists and the node is a
      // direct child of the root. Other panels are exported as a single cell. A renderer component
      // that is neither a label nor a panel leaves the row empty.
      if (cellWriter != null && node.getParent().getParent() == null) {
        writePanelCell(pw, (JPanel) rendererComponent, dir, cellWriter, hasNextSibling, expanded);
      }
      else {
        writeCellStart(pw, path, leaf, hasNextSibling, expanded, cellWriter);
        HtmlEscaper.writePanel(pw, (JPanel) rendererComponent, dir);
        writeCellEnd(pw);
      }
    }

    pw.print("\n</tr>\n");
  }


  private void writeCellStart (
      PrintWriter pw,
      TreePath path,
      boolean leaf,
      boolean hasNextSibling,
      boolean expanded,
      HtmlCellWriter cellWriter) {

    pw.print("<td nowrap=\"nowrap\"");
    if (cellWriter != null) {
      // With a column layout, the tree cell spans as many columns as the layout's indent value.
      pw.print(" colspan=\"");
      pw.print(cellWriter.getIndent());
      pw.print("\"");
    }
    pw.print(">");
    HtmlEscaper.writeIndent(pw, path);
    HtmlEscaper.writeTreeHandle(pw, leaf, hasNextSibling, expanded);
  }


  private void writeCellEnd (PrintWriter pw) {
    pw.print("</td>");
  }


  private void writePanelCell (
      PrintWriter pw,
      JPanel cellPanel,
      File dir,
      HtmlCellWriter cellWriter,
      boolean hasNextSibling,
      boolean expanded) {

    Component[] components = cellPanel.getComponents();

    // The panel's first component must be a JLabel; it supplies the handle and icon of the leading
    // cell.
    String labelHtml = renderLabel((JLabel) components[0], hasNextSibling, expanded, dir);
    pw.print("<td nowrap=\"nowrap\">");
    pw.print(labelHtml);
    pw.print("</td>");

    for (int i = 0; i < components.length; i++) {
      Component comp = components[i];
      if (comp instanceof JLabel) {
        JLabel label = (JLabel) comp;

        // The first label's icon was already written in the leading cell, so it is removed before
        // the column writer writes that label. This changes the renderer's own label.
        if (i == 0) {
          label.setIcon(null);
        }
        cellWriter.writeCell(label, pw, dir);
      }
    }
  }


  /**
   * Renders into a string so the markup can be placed inside a cell, and draws the handle as
   * non-leaf. Resource icons are copied to the export directory and referenced, HTML exportable
   * icons write their own markup, and any other icon is left out.
   */
  private String renderLabel (JLabel label, boolean hasNextSibling, boolean expanded, File dir) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter labelWriter = new PrintWriter(stringWriter);
    HtmlEscaper.writeTreeHandle(labelWriter, false, hasNextSibling, expanded);
    Icon labelIcon = label.getIcon();

    if (labelIcon instanceof ResourceIcon) {
      String iconPath = ((ResourceIcon) labelIcon).getResourcePath();
      HtmlEscaper.copyIcon(iconPath, dir);
      HtmlEscaper.writeIcon(
          labelWriter,
          iconPath,
          labelIcon.getIconWidth(),
          labelIcon.getIconHeight(),
          false,
          "left");
    }
    else if (labelIcon instanceof HtmlExportable) {
      ((HtmlExportable) labelIcon).writeHtml(labelWriter, dir);
    }

    labelWriter.flush();
    return stringWriter.toString();
  }


  /**
   * Returning null disables per-column cells and colspans; subclasses override this to split panel
   * rows into columns.
   */
  protected HtmlCellWriter getColumnLayout (JTree tree, PrintWriter pw) {
    return null;
  }


  /**
   * The treemap becomes one saved image under a generated name, followed by the HTML of its
   * floating items.
   */
  protected void writeTreemap (Treemap treemap, PrintWriter pw, File dir) {
    BufferedImage image = treemap.createImage();
    String relativePath = HtmlEscaper.createImageName("treemap", dir);
    HtmlEscaper.saveImage(image, relativePath, dir);
    HtmlEscaper.writeImage(pw, relativePath, image.getWidth(), image.getHeight(), false);

    for (HtmlExportable floatingItem : treemap.getHtmlItems()) {
      floatingItem.writeHtml(pw, dir);
    }
  }


  @Override
  protected void writeDocument (PrintWriter pw) {
    pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    JTree viewTree = getTree();
    writeXmlTree(pw, viewTree);
  }


  protected void writeXmlTree (PrintWriter pw, JTree viewTree) {
    // The outputter is used only for escaping; all markup is printed by hand.
    Format format = Format.getRawFormat();
    format.setEncoding("UTF-8");
    XMLOutputter outputter = new XMLOutputter(format);

    pw.print("<tree type=\"");
    pw.print(outputter.escapeAttributeEntities(getTypeName()));
    pw.print("\"");

    List<SelectableItem> properties = new ArrayList<SelectableItem>();
    collectAttributes(properties);

    // Selected items and unnamed items are skipped. Each remaining item becomes an attribute named
    // after the camel-cased item name, with its trimmed, escaped description as the value.
    for (SelectableItem property : properties) {
      if (property.isSelected()) {
        continue;
      }
      String propertyName = property.getName();
      if (propertyName == null) {
        continue;
      }
      propertyName = toCamelCase(propertyName);
      pw.print(" ");
      pw.print(propertyName);
      pw.print("=\"");
      pw.print(outputter.escapeAttributeEntities(property.getDescription().trim()));
      pw.print("\"");
    }

    pw.print(">\n");

    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) viewTree.getModel().getRoot();
    writeNode(rootNode, viewTree, "  ", outputter, pw);

    pw.print("</tree>");
  }


  /**
   * Drops whitespace, upper-cases the first character after whitespace and lower-cases the rest,
   * so CPU Time becomes cpuTime. A character after whitespace that cannot start a Java identifier
   * is dropped, and the next character is tried instead.
   */
  private String toCamelCase (String s) {
    StringBuffer sb = new StringBuffer();
    boolean nextUpper = false;

    char[] charArray = s.trim().toCharArray();
    for (char originalChar : charArray) {
      if (Character.isWhitespace(originalChar)) {
        nextUpper = true;
      }
      else {
        char updatedChar;
        if (nextUpper) {
          if (Character.isJavaIdentifierStart(originalChar)) {
            updatedChar = Character.toUpperCase(originalChar);
          }
          else {
            continue;
          }
        }
        else {
          updatedChar = Character.toLowerCase(originalChar);
        }

        nextUpper = false;
        sb.append(updatedChar);
      }
    }

    return sb.toString();
  }


  protected void writeNode (DefaultMutableTreeNode node, JTree viewTree, String indent, XMLOutputter outputter, PrintWriter pw) {
    boolean expanded = viewTree.isExpanded(new TreePath(node.getPath()));
    boolean leaf = node.getChildCount() == 0;

    // The root itself is not written; its children are written at the root's indent, and their own
    // children two spaces deeper.
    if (node.getParent() == null) {
      for (int i = 0; i < node.getChildCount(); i++) {
        TreeNode child = node.getChildAt(i);
        writeNode((DefaultMutableTreeNode) child, viewTree, indent, outputter, pw);
      }
    }
    else {
      if (node instanceof XmlNode) {
        XmlNode xmlNode = (XmlNode) node;
        String xmlName = xmlNode.getXmlName();

        pw.print(indent);
        pw.print("<");
        pw.print(xmlName);

        if (xmlNode.hasLeafAttribute()) {
          pw.print(" leaf=\"");
          pw.print(leaf);
          pw.print('"');
        }

        writeAttributes(xmlNode, pw, outputter);

        // Read as (!expanded && !isEntireTree()) || leaf. A leaf always closes itself, and a
        // collapsed node does too unless the whole tree is exported. Any other node writes its
        // children two spaces further in.
        if (!expanded && !isEntireTree() || leaf) {
          pw.print("/>\n");
        }
        else {
          pw.print(">\n");

          for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            writeNode((DefaultMutableTreeNode) child, viewTree, indent + "  ", outputter, pw);
          }

          pw.print(indent);
          pw.print("</");
          pw.print(xmlName);
          pw.print(">\n");
        }
      }
      else if (node instanceof GroupNode) {
        // Group nodes become a payloads element typed by their label, and every child must be a
        // PayloadNode. Nodes that are neither XmlNode nor GroupNode are skipped along with their
        // subtree.
        GroupNode groupNode = (GroupNode) node;
        pw.print(indent);
        pw.print("<payloads type=\"");
        pw.print(groupNode.toString());
        pw.print("\">\n");

        for (int i = 0; i < groupNode.getChildCount(); i++) {
          PayloadNode child = (PayloadNode) node.getChildAt(i);
          writePayload(child, indent + "  ", outputter, pw);
        }

        pw.print(indent);
        pw.print("</payloads>\n");
      }
    }
  }


  private void writeAttributes (XmlNode xmlNode, PrintWriter pw, XMLOutputter outputter) {
    // A LinkedHashMap keeps the order in which the node put its attributes. Values are escaped;
    // names are written as given.
    Map<String, String> attributesMap = new LinkedHashMap<String, String>();
    xmlNode.putAttributes(attributesMap);

    for (Map.Entry<String, String> entry : attributesMap.entrySet()) {
      pw.print(' ');
      pw.print(entry.getKey());
      pw.print("=\"");
      pw.print(outputter.escapeAttributeEntities(entry.getValue()));
      pw.print("\"");
    }
  }


  /**
   * Writes one element whose text is the node's escaped suffix. A PayloadNode yields payload with
   * time and count attributes, for example time 120 and count 3, wrapping that suffix.
   */
  private void writePayload (PayloadNode node, String indent, XMLOutputter outputter, PrintWriter pw) {
    pw.print(indent);
    pw.print("<");
    pw.print(node.getXmlName());
    writeAttributes(node, pw, outputter);
    pw.print(">");
    pw.print(outputter.escapeElementEntities(node.getSuffix()));
    pw.print("</");
    pw.print(node.getXmlName());
    pw.print(">\n");
  }
}
