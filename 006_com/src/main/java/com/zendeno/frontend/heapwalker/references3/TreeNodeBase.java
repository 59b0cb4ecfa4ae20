/*
 * Base tree node for the reference views: it reports no hyperlinks (null) and resetState does
 * nothing, so subclasses such as MoreReferencesNode override both.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.tree.ExtendedTreeNode;

import java.util.List;

public class TreeNodeBase extends ExtendedTreeNode implements HyperlinkContainer
{
    protected TreeNodeBase()
    {
    }
    
    public TreeNodeBase(String text)
    {
        super(text);
    }

    @Override
    public List getHyperlinks()
    {
        return null;
    }

    @Override
    public void resetState()
    {
    }

}
