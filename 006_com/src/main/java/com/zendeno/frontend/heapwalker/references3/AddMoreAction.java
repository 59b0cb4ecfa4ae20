/*
 * Builds hyperlinks whose text offers to load more tree entries. Each link keeps the node whose
 * references it loads, or null when it loads more top-level instances.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.hyperlink.Hyperlink;

public class AddMoreAction extends Hyperlink
{
    private ReferenceBase node;

    public static AddMoreAction createAddAction(int remaining, int next, ReferenceBase n)
    {
        StringBuilder message = new StringBuilder();
        message.append("Add ");

        // For example, remaining 30 and next 50 gives "Add all remaining references", while
        // remaining 80 gives "Add the next 50 references".
        if (remaining <= next)
        {
            message.append("all remaining");
        }
        else
        {
            message.append("the next ");
            message.append(next);
        }
        if (n == null)
        {
            message.append(" instances");
        }
        else
        {
            message.append(" references");
        }

        return new AddMoreAction(message.toString(), n);
    }

    public AddMoreAction(String text, ReferenceBase n)
    {
        super(text);
        node = n;
    }

    public ReferenceBase getNode()
    {
        return node;
    }

}
