/*
 * Gives reference-list tree nodes a typed view of their ReferenceModel delegate, through which
 * they read and change the display limit, hand found objects, object groups and paths to the model
 * for display, and request repaints. Subclasses supply only the reference count for an element.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.objecttree.view.DelegatingObjectNode;

import java.util.Collection;

import javax.swing.SwingUtilities;

public abstract class AbstractReferenceList extends DelegatingObjectNode
{
    protected AbstractReferenceList(ReferenceModel model)
    {
        super(model);
    }
    
    /**
     * Number of references of this list's direction for the given element, as each subclass
     * defines it.
     */
    public abstract int countReferences(HeapItemDump element);
    
    protected ReferenceModel getDelegate() 
    {
        return (ReferenceModel) super.getDelegate(); 
    }
    
    /**
     * The limit lives in the model's display settings, so a change here is seen by everything else
     * that reads getMaxDisplayed from the same settings.
     */
    protected int getLimit()
    {
        return getDelegate().getDisplaySettings().getMaxDisplayed();  
    }
    
    protected void setLimit(int value)
    {
        getDelegate().getDisplaySettings().setMaxDisplayed(value);
    }
    
    protected void showObjectResult(ContextualPath ref, HeapItemDump result)
    {
        getDelegate().showObject(ref, result);
    }

    protected void showObjectsResult(Collection<ContextualPath> refs, HeapItemDump valueByPath)
    {
        getDelegate().showObjects(refs, valueByPath);
    }
    
    protected void showPathResult(TreeNode2 root, HeapItemDump element)
    {
        getDelegate().showPath(root, element);
    }

    /**
     * The refresh is posted to the Swing event thread and runs after pending events, so this may
     * be called from any thread but returns before the view is updated.
     */
    protected void refreshView()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                getDelegate().refresh(false);
            }
        });
    }
}
