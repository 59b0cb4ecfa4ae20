/*
 * Builds the display label for a heap item: the escaped name, followed for a group by its child
 * count in a styled suffix. Example: a group named foo with 12 children gives foo {[12
 * classes]:f:(128,128,128)}.
 */
package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.core.model.HeapItemSummary;

public class NodeLabels
{
    public static String formatLabel(final HeapItemSummary user, final ClassLookup nameMap)
    {
        // Only the name is escaped; the braces added for groups are left unescaped, so they act as
        // styling markup.
        String baseLabel = StyledLabelUtil.escape(user.getName(nameMap));

        if(user instanceof HeapItemGroup)
        {
            final HeapItemGroup g = (HeapItemGroup)user;
            final StringBuilder buffer = new StringBuilder(baseLabel);
            buffer.append(" {[");
            buffer.append(g.getChildren().size());
            buffer.append(" classes]:f:(128,128,128)}");
            return buffer.toString();
        }
        else
        {
            return baseLabel;
        }
    }

    private NodeLabels()
    {
    }
}
