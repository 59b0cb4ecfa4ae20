/*
 * Detail step for one or more reference chain selections. The constructor collects the selections'
 * distinct reference directions into a sorted set, and that set drives the title wording and the
 * referenceDirection attribute. buildControls builds a tree selector over the chains, writeDetails
 * writes that selector as HTML and so needs buildControls first, and addChildElements exports each
 * chain. Subclasses supply only the title prefix and the element name.
 */
package com.zendeno.frontend.views.details;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.frontend.calltree.FilterNode;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.pathtogc.PathNodeFilter;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

public abstract class ReferenceChainPanel extends SelectionStep
{
    private List<PathSelection> selections;
    private PathViewType viewType;
    private PathNodeFilter filter;
    /**
     * Being a set, this collapses duplicates: three selections in the same direction leave one
     * entry.
     */
    private SortedSet<ReferenceDirection> directions;
    private ItemSelector listPanel;

    protected ReferenceChainPanel(List<PathSelection> selections, HeapWalkerView walkerView, PathViewType viewType)
    {
        // This path passes no node filter.
        this(selections, walkerView, viewType, null);
    }

    protected ReferenceChainPanel(List<PathSelection> selections, HeapWalkerView walkerView, PathViewType viewType, PathNodeFilter filter)
    {
        super(walkerView);
        this.selections = selections;
        this.viewType = viewType;
        this.filter = filter;
        directions = new TreeSet<>();
        for (PathSelection pathSelection : selections)
        {
            directions.add(pathSelection.getContext());
        }
    }

    protected abstract String getPrefix();

    @Override
    protected String getTitle()
    {
        // Example with the prefix "Retained items of ": one selection gives the prefix plus the
        // singular direction name. Two selections sharing a direction give "Retained items of
        // multiple " plus the plural name, and differing directions give "Retained items of
        // multiple references".
        StringBuilder sb = new StringBuilder(getPrefix());
        if (selections.size() == 1)
        {
            // With one selection the set holds exactly one direction, so first() returns that
            // selection's direction.
            appendName(directions.first().getName(false), sb);
        }
        else
        {
            sb.append("multiple ");
            if (directions.size() == 1)
            {
                sb.append(directions.first().getName(true));
            }
            else
            {
                sb.append("references");
            }
        }

        if (viewType != null)
        {
            // Appends " in the " plus the lowercased toString of the view type.
            sb.append(" in the ").append(viewType.toString().toLowerCase());
        }

        return sb.toString();
    }

    private void appendName(String name, StringBuilder sb)
    {
        // Capitalizes only when no prefix comes before the name, as with an empty prefix.
        if (sb.length() == 0)
        {
            sb.append(StringUtils.capitalize(name));
        }
        else
        {
            sb.append(name);
        }
    }

    @Override
    protected void buildControls(JPanel controlPanel)
    {
        List<PathSelection> roots = selections;
        listPanel = new TreeItemSelector(controlPanel, roots, "Reference chain", filter)
        {
            @Override
            protected List<? extends DefaultMutableTreeNode> getChildNodes(Object item)
            {
                return ((PathSelection) item).getNodes();
            }
        };
    }

    @Override
    protected void writeDetails(PrintWriter pw, File basedOn)
    {
        listPanel.writeHtml(pw, basedOn);
    }

    @Override
    protected void addAttributes(Element element)
    {
        super.addAttributes(element);
        if (viewType != null)
        {
            element.setAttribute("view", viewType.getId());
        }
        String dirKey;
        // One direction exports its key; no directions, from an empty selection list, or several
        // directions export "mixed".
        if (directions.size() == 1)
        {
            dirKey = directions.first().getKey();
        }
        else
        {
            dirKey = "mixed";
        }
        element.setAttribute("referenceDirection", dirKey);
    }

    @Override
    protected void addChildElements(Element element)
    {
        super.addChildElements(element);
        for (PathSelection selection : selections)
        {
            // Each selection yields one referenceChain element, even when none of its nodes is a
            // FilterNode.
            Element pathElement = new Element("referenceChain");
            for (DefaultMutableTreeNode node : selection.getNodes())
            {
                // Nodes of any other type are left out of the export.
                if (node instanceof FilterNode)
                {
                    addElement((FilterNode) node, pathElement);
                }
            }
            element.addContent(pathElement);
        }
    }
}
