/*
 * Contract for one entry of the view selector: its title, icon, card component, child items and a
 * selection callback.
 */
package com.welneria.framework.gui.navtree;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface ViewItem
{
    Collection getChildren();
    
    String getTitle();
    
    Icon getIcon ( boolean keepColor );

    boolean shouldTintIcon();
    
    JComponent getComponent();
    
    void onSelected();
}
