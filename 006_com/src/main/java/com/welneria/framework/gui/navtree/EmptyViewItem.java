/*
 * Placeholder ViewItem with no children, icon or component and an empty title. The hidden root of
 * ViewSelector holds one, and ViewItemNode checks for it to find top-level nodes.
 */
package com.welneria.framework.gui.navtree;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public class EmptyViewItem implements ViewItem
{

    public Collection getChildren()
    {
        return null;
    }

    public String getTitle()
    {
        return "";
    }

    public Icon getIcon ( boolean keepColor )
    {
        return null;
    }

    public JComponent getComponent()
    {
        return null;
    }
    
    public void onSelected()
    {
    }

    public boolean shouldTintIcon()
    {
        return false;
    }

}
