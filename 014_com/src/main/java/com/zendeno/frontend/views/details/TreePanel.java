/*
 * Detail panel that lists one entry per selected call tree path, each entry holding that path's
 * node names and nodes. The constructor builds the entries through the overridable createEntry.
 * buildControls then creates an item selector over them that shows the names in a stack trace list
 * and writes them as HTML, and addChildElements exports one element per entry with its nodes.
 * writeDetails uses the selector, so buildControls must run first.
 */
package com.zendeno.frontend.views.details;

import com.welneria.framework.gui.ListUtil;
import com.welneria.framework.gui.quicksearch.StyledListCellRenderer2;
import com.welneria.framework.html.HtmlExport;
import com.welneria.framework.platform.StringUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.stacktrace.StackTraceList;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreeNode;

import org.jdom2.Element;

public abstract class TreePanel extends AggregationPanel
{
    /**
     * Filled in the constructor with one entry per path, in the same order as the paths array.
     */
    private List<PathEntry> entries = new ArrayList<>();

    private ItemSelector listPanel;

    protected TreePanel(
            AggregationLevel aggregation,
            SelectionPath[] paths,
            HeapWalkerView walkerView)
    {
        super(aggregation, walkerView);
        for (int i = 0; i < paths.length; i++)
        {
            // createEntry and any isReversed override run here, before the subclass constructor
            // body, so overrides must not rely on subclass fields being set.
            entries.add(createEntry(paths,i));
        }
    }

    protected abstract String getItemTitle(boolean plural);
    protected abstract String getItemLabel();

    protected PathEntry createEntry(SelectionPath[] paths, int index)
    {
        return new PathEntry(paths[index]);
    }

    @Override
    protected String getTitle()
    {
        // One entry gives the capitalized singular item title; zero or several entries give
        // "Multiple " plus the plural.
        return entries.size() == 1 ? StringUtils.capitalize(getItemTitle(false)) : "Multiple " + getItemTitle(true);
    }

    /**
     * Every PathEntry reads this while it is built. When true, names and nodes run from the node
     * next to the root down to the selected node, instead of from the selected node upward.
     */
    protected boolean isReversed()
    {
        return false;
    }

    @Override
    protected void buildControls(JPanel controlPanel)
    {
        super.buildControls(controlPanel);
        listPanel = new ItemSelector(controlPanel, StringUtils.capitalize(getItemTitle(false)), entries, getItemLabel())
        {
            @Override
            protected Object[] expandItem(Object item)
            {
                // Expanding an entry yields its names array.
                return ((PathEntry) item).names;
            }

            @Override
            protected JList<Object> createList(ListCellRenderer renderer)
            {
                StackTraceList list = new StackTraceList((SessionFrame) TreePanel.this.getSession().getFrame());
                ListUtil.installRenderer(list, renderer);
                return list;
            }

            @Override
            protected ListCellRenderer createRenderer()
            {
                return new StyledListCellRenderer2();
            }

            @Override
            protected String formatItemLabel(String prefix, int index, Object item)
            {
                // Appends the entry's suffix, which is empty unless a subclass overrides
                // getSuffix.
                return super.formatItemLabel(prefix, index, item) + ((PathEntry) item).getSuffix();
            }

            @Override
            protected void writeItem(Object item, PrintWriter pw, File basedOn)
            {
                String[] names = ((PathEntry) item).names;
                StyledLabel label = new StyledLabel();
                for (String name : names)
                {
                    // One label is reused: each name is set as styled text, written as HTML and
                    // followed by a line break.
                    StyledLabelBuilder.setStyledText(label, name);
                    HtmlExport.writeLabel(label, pw);
                    pw.print("<br />\n");
                }
            }
        };
    }

    @Override
    protected void writeDetails(PrintWriter pw, File basedOn)
    {
        super.writeDetails(pw, basedOn);
        listPanel.writeHtml(pw, basedOn);
    }

    @Override
    protected void addChildElements(Element element)
    {
        super.addChildElements(element);
        for (PathEntry entry : entries)
        {
            Element pathElement = new Element(getNodeName());
            // decorateElement sets attributes before the node elements are added under the entry
            // element.
            decorateElement(pathElement, entry);
            addElements(entry.getNodes(), pathElement);
            element.addContent(pathElement);
        }
    }

    protected String getNodeName()
    {
        return "stackTrace";
    }

    protected void decorateElement(Element element, PathEntry entry)
    {
        // Do nothing
    }

    protected class PathEntry
    {
        /**
         * Package-private, and the selector above reads it directly.
         */
        String[] names;
        private List<CallTreeNode> nodes;

        protected PathEntry(SelectionPath path)
        {
            // walks from the selected node upwards, the root node is skipped
            TreeNode[] path2 = path.getPath();
            // Example: the path [root, A, B, C] gives three names. Without reversal, names are [C,
            // B, A] and nodes are C, B, A; with reversal, both are A, B, C. A path holding only
            // the root gives an empty entry.
            names = new String[path2.length - 1];
            nodes = new ArrayList<>(names.length);
            for (int i = 0; i < names.length; i++)
            {
                CallTreeNode node = (CallTreeNode) path2[path2.length - i - 1];
                names[isReversed() ? names.length - i - 1 : i] = node.getPlainText();
                nodes.add(isReversed() ? 0 : i, node);
            }
        }

        public List<CallTreeNode> getNodes()
        {
            return nodes;
        }

        public String getSuffix()
        {
            return "";
        }
    }
}
