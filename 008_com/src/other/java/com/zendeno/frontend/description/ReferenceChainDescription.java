/*
 * Describes a set of reference chains, each supplied by a node factory that has a direction. The
 * constructor gathers the distinct directions so that the description and XML can name a single
 * direction or fall back to a generic or "mixed" wording. addControls builds the tree list that
 * writeDetails later prints, so the two must be called in that order. Subclasses provide the text
 * prefix and the element name.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.util.TextUtils;
import com.zendeno.core.comm.types.Direction;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.heap.walker.SelectionStep.ComboListStep;
import com.zendeno.frontend.heap.walker.SelectionStep.TreeListStep;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;

/** A description of a set of reference chains.  */
public abstract class ReferenceChainDescription extends SelectionStep
{
    private List<ObjectNodeFactory> chains;
    private ReferenceView view;
    /**
     * Distinct directions of all chains, sorted; first() is read only when there is exactly one
     * chain or one direction.
     */
    private SortedSet<Direction> directions;

    private ComboListStep chainTree;

    protected ReferenceChainDescription(List<ObjectNodeFactory> chains,
            HeapWalkerView walkerView, ReferenceView view)
    {
        super(walkerView);
        this.chains = chains;
        this.view = view;
        directions = new TreeSet<Direction>();
        for (ObjectNodeFactory factory : chains)
            directions.add(factory.getDirection());
    }

    protected abstract String getPrefix();

    protected String getDescription()
    {
        // Example with an empty prefix and one chain: the capitalized singular direction name.
        // With several chains of one direction it is "multiple " plus the plural name, and with
        // mixed directions it is "multiple references". A non-null view adds " in the " and the
        // view name in lowercase.
        StringBuilder buf = new StringBuilder(getPrefix());
        if (chains.size() == 1)
            appendPart(directions.first().getName(false), buf);
        else
        {
            buf.append("multiple ");
            if (directions.size() == 1)
                buf.append(directions.first().getName(true));
            else
                buf.append("references");
        }
        if (view != null)
        {
            buf.append(" in the ");
            buf.append(view.toString().toLowerCase());
        }
        return buf.toString();
    }

    private void appendPart(String direction, StringBuilder buf)
    {
        // The direction is capitalized only when it starts the text, that is when the prefix is
        // empty.
        if (buf.length() == 0)
            buf.append(TextUtils.capitalize(direction));
        else
            buf.append(direction);
    }

    protected void addControls(JPanel panel)
    {
        // Each chain is shown as the tree nodes from its factory; the TreeListStep is held through
        // its ComboListStep type.
        chainTree = new TreeListStep(panel, chains, "Reference chain") {
            protected java.util.List<? extends DefaultMutableTreeNode> getNodes(Object item)
            {
                ObjectNodeFactory factory = (ObjectNodeFactory) item;
                return factory.getNodes();
            }
        };
    }

    protected void writeDetails(PrintWriter writer, File imageDir)
    {
        // chainTree is only set by addControls, which must have run first.
        chainTree.writeTable(writer, imageDir);
    }

    protected void addAttributes(Element element)
    {
        super.addAttributes(element);
        if (view != null)
            element.setAttribute("view", view.getKey());
        // Zero or several distinct directions give "mixed"; exactly one gives that direction's
        // key.
        element.setAttribute("referenceDirection", directions.size() == 1 ?
                directions.first().getKey() : "mixed");
    }

    protected void addChildren(Element element)
    {
        super.addChildren(element);
        for (ObjectNodeFactory factory : chains)
        {
            // One referenceChain element per chain, in list order, with the factory's nodes as its
            // steps.
            Element chainElement = new Element("referenceChain");
            addSteps(factory.getNodes(), chainElement);
            element.addContent(chainElement);
        }
    }
}
