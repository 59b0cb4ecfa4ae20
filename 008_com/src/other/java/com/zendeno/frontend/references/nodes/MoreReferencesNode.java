/*
 * Tree node that stands in for references or instances beyond the display limit, with a markup
 * label and clickable action elements rebuilt from the current count, limit and owner.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.ui.widgets.Strings;
import com.sylanex.ui.widgets.elements.SelectedElement;

import java.util.ArrayList;
import java.util.List;

public class MoreReferencesNode extends StringValueNode 
{
    private int count;
    /**
     * A null owner makes the label say instances instead of references.
     */
    private ReferenceNode2 owner;
    private ReferenceTreeView tree;
    private ReferenceModel model;
    private List<SelectedElement> children = new ArrayList<SelectedElement>();

    public MoreReferencesNode(int count, ReferenceNode2 owner, 
                              ReferenceTreeView tree, ReferenceModel model)
    {
        this.count = count;
        this.owner = owner;
        this.tree = tree;
        this.model = model;
        rebuild();
    }

    public List<SelectedElement> getChildren()
    {
        return children;
    }

    public ReferenceNode2 getOwner()
    {
        return owner;
    }
    
    /**
     * Rebuilds the label against the limit as it is now, then tells the tree the node changed so
     * the new text is repainted.
     */
    public void release()
    {
        rebuild();
        tree.nodeChanged(this);
    }
    
    private void rebuild()
    {
        // The old children are handed to Strings.update together with the new list, so it can work
        // from both; children is then the fresh list.
        List<SelectedElement> previousChildren = children;
        children = new ArrayList<SelectedElement>();
        StringBuilder builder = new StringBuilder();
        // For a count of 5 and a null owner the text starts as "{5:b} more instances. ", after
        // which Strings.update appends the actions.
        builder.append("{");
        builder.append(count);
        builder.append(":b} more ");
        if (owner == null)
            builder.append("instances");
        else
            builder.append("references");
        builder.append(". ");
        Strings.update(builder, MoreNodeActions.createActions(count, model.getDisplaySettings().getMaxDisplayed(), owner), children, previousChildren);
        setUserObject(builder.toString());
    }
}
