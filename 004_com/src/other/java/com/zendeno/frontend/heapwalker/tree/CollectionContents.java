/*
 * Item list of collection members. An optional includeKeys flag switches the title prefix to
 * "members and keys" and adds an XML attribute. Because the flag has no constructor parameter, the
 * title and XML reflect whatever value it holds when they are produced.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.model.references.ReferenceItem;
import com.zendeno.frontend.references.ViewType;

import java.util.List;

import org.jdom2.Element;

public class CollectionContents extends AbstractItemList
{
    /**
     * Defaults to false until setIncludeKeys is called.
     */
    private boolean includeKeys;



    public CollectionContents (
            final List<ReferenceItem> items,
            final HeapWalkerView heapWalkerView,
            final ViewType viewType)
    {
        super(items, heapWalkerView, viewType);
    }



    @Override
    protected String getTitlePrefix ()
    {
        // The space is appended after either message so the prefix stays separate from the text
        // that follows.
        return (includeKeys ? FrontendMessages.getMessage("collection.members.and.keys.of.label") :
                FrontendMessages.getMessage("collection.members.of.label")) + " ";
    }



    public void setIncludeKeys (final boolean includeKeys)
    {
        this.includeKeys = includeKeys;
    }



    @Override
    public String getTreeType ()
    {
        return "collectionContents";
    }



    @Override
    protected void addXmlAttributes (final Element treeElement)
    {
        super.addXmlAttributes(treeElement);

        // The attribute is only written when true; absence means members only.
        if (includeKeys)
        {
            treeElement.setAttribute("includeKeys", "true");
        }
    }
}
