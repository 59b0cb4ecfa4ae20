/*
 * Tree node that stands for a block of further instances or references that are not yet shown.
 * Each rebuild writes its label as styled text followed by a hyperlink to an add action. The
 * hyperlink objects gathered during that build are what getHyperlinks returns, and resetState
 * rebuilds them and tells the tree model the node changed.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.frontend.export.CallFormatter;

import java.util.ArrayList;
import java.util.List;

public class MoreReferencesNode extends TreeNodeBase
{
    private int count;
    private ReferenceBase holder;
    private ReferenceTreeModelBase treeModel;
    private ReferenceTreePanel context;
    private List children = new ArrayList();
    
    public MoreReferencesNode(int count, ReferenceBase holder, ReferenceTreeModelBase treeModel, ReferenceTreePanel context)
    {
        this.count = count;
        this.holder = holder;
        this.treeModel = treeModel;
        this.context = context;
        
        rebuildLabel();
    }
    
    @Override
    public List getHyperlinks()
    {
        return children;
    }
    
    public ReferenceBase getHolder()
    {
        return holder;
    }

    @Override
    public void resetState()
    {
        rebuildLabel();
        treeModel.nodeChanged(this);
    }
    
    private void rebuildLabel()
    {
        // The previous list is passed to appendLabel as oldChildren, while a fresh list collects
        // the new hyperlinks.
        List oldChildren = children;
        children = new ArrayList();
        
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        buf.append(count);
        // For count 250 and a null holder the text starts {250:b} more instances. with the count
        // in bold markup; a non-null holder makes it say references instead.
        buf.append(":b} more ");
        if(holder == null)
        {
            buf.append("instances");
        }
        else
        {
            buf.append("references");
        }
        buf.append(". ");
        CallFormatter.appendLabel(buf, AddMoreAction.createAddAction(count, context.getSettings3().getInstanceBlockSize(), holder), children, true, true, oldChildren);
        setUserObject(buf.toString());
    }
    
}
