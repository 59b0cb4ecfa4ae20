/*
 * Describes a selection made of call tree nodes by turning each node's path up to the root into a
 * StackPath, which holds display names and profile frames. The constructor builds one path per
 * node through the overridable createPath, so subclasses can change how a path is made for each
 * node. addControls wraps the paths in a combo list, writeDetails prints that list as HTML, and
 * addChildren writes each path to XML. addControls must run before writeDetails, because pathList
 * is only assigned there.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.heap.allocations.tree.CallTreeNode;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.heap.common.StackTraceList;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep.ComboListStep;
import com.zendeno.frontend.MainWindow;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.toolkit.common.swing.renderers.StyledListCellRenderer;
import com.toolkit.common.html.HtmlEscaper;
import com.welneria.framework.util.TextUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreeNode;

import org.jdom.Element;

/**
 * Superclass for HeapWalker descriptions based on a list of single stack traces.
 */
public abstract class StackTraceDescription extends AggregationNode
{
    /**
     * One path per constructor node, kept in input order; getDescription and addChildren both read
     * it.
     */
    private List<StackPath> paths = new ArrayList<StackPath>();
    private ComboListStep pathList;

    protected StackTraceDescription(AggregationLevel aggregationLevel, CallTreeNode[] calltreeNodes,
            HeapWalkerView heapWalkerView)
    {
        super(aggregationLevel, heapWalkerView);
        // createPath is called from this superclass constructor, so subclass overrides run before
        // the subclass constructor body has set its own fields.
        for (int i = 0; i < calltreeNodes.length; i++)
            paths.add(createPath(calltreeNodes, i));
    }

    /** A singular name (false) or a plural name. */
    protected abstract String getName(boolean plural);

    protected abstract String getListName();

    protected StackPath createPath(CallTreeNode[] calltreeNodes, int i)
    {
        return new StackPath(calltreeNodes[i]);
    }

    protected String getDescription()
    {
        // With exactly one path the description is the capitalized singular name; with zero or
        // several paths it is "Multiple " followed by the plural name.
        return paths.size() == 1 ? TextUtils.capitalize(getName(false)) : "Multiple " + getName(true);
    }

    /**
     * When false, names and frames both start at the given node and go up toward the root; when
     * true, they run from just below the root down to the node.
     */
    protected boolean isReversed()
    {
        return false;
    }

    protected void addControls(JPanel panel)
    {
        super.addControls(panel);

        // Each combo entry is a StackPath, and the list shows its names one line per frame.
        pathList = new ComboListStep(panel, TextUtils.capitalize(getName(false)), paths, getListName()) {
            protected Object[] getItems(Object item)
            {
                return ((StackPath) item).names;
            }

            protected String getDescription()
            {
                return null;
            }

            protected JList createList(ListCellRenderer renderer)
            {
                // The renderer argument is not used; the StackTraceList is built from the owning
                // description's main window.
                return new StackTraceList((MainWindow) StackTraceDescription.this.getContext().getWindow());
            }

            protected ListCellRenderer createRenderer()
            {
                return new StyledListCellRenderer();
            }

            protected String formatItem(String title, int len, Object item)
            {
                StackPath sp = (StackPath) item;
                // The path's suffix is appended after the base formatting; the base StackPath
                // suffix is empty.
                return super.formatItem(title, len, item) + sp.getSuffix();
            }

            protected void writeItem(Object item, PrintWriter writer, File imageDir)
            {
                String[] names = ((StackPath) item).names;
                // One label is reused for every frame: each name is styled into it, written out,
                // and followed by a line break.
                StyledLabel label = new StyledLabel();
                for (String text : names)
                {
                    StyledLabelBuilder.setStyledText(label, text);
                    HtmlEscaper.writeLabel(label, writer);
                    writer.print("<br />\n");
                }
            }
        };
    }

    protected void writeDetails(PrintWriter writer, File imageDir)
    {
        super.writeDetails(writer, imageDir);
        // Depends on pathList, which is only set once addControls has run.
        pathList.writeTable(writer, imageDir);
    }

    protected void addChildren(Element element)
    {
        super.addChildren(element);
        // Writes one element per path; its name comes from getPathElementName, its attributes from
        // the addAttributes hook, and its steps from the path's frames.
        for (StackPath path : paths)
        {
            Element pathElement = new Element(getPathElementName());
            addAttributes(pathElement, path);
            addSteps(path.getFrames(), pathElement);
            element.addContent(pathElement);
        }
    }

    protected String getPathElementName()
    {
        return "stackTrace";
    }

    /**
     * Hook for subclasses to put per-path attributes on the path element; it adds nothing by
     * default.
     */
    protected void addAttributes(Element element, StackPath path)
    {
    }

    protected class StackPath
    {
        String[] names;
        private List<ProfileTreeNode> frames;

        protected StackPath(CallTreeNode calltreeNode)
        {
            TreeNode[] nodePath = calltreeNode.getPath();
            // The root at index 0 is skipped. For a path root→A→B, the length is 3, giving two
            // names: B then A when not reversed, or A then B when reversed.
            names = new String[nodePath.length - 1]; // without root node
            frames = new ArrayList<ProfileTreeNode>(names.length);
            for (int i = 0; i < names.length; i++)
            {
                ProfileTreeNode node = (ProfileTreeNode) nodePath[nodePath.length - i -1];
                names[isReversed() ? names.length - i - 1 : i] = node.getDetailText();
                // In reversed order each node is inserted at the front, so the frames end with the
                // given node, matching the order of names.
                frames.add(isReversed() ? 0 : i, node);
            }
        }

        public List<ProfileTreeNode> getFrames()
        {
            return frames;
        }

        public String getSuffix()
        {
            return "";
        }
    }
}
