/*
 * Tab container with tab separators and the control background color. A ViewPanel inserted as a
 * tab is swapped for its undock holder.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.Settings;
import com.welneria.framework.gui.SwingUtils;

import java.awt.Component;

import javax.swing.Icon;

public class SeparatedTabbedPane
    extends Settings
{
    public SeparatedTabbedPane( int tabPlacement )
    {
        super( tabPlacement );
        setShowTabSeparators( true );
        setBackground( SwingUtils.getControlBackgroundColor() );
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index)
    {
        if ( component instanceof ViewPanel )
        {
            ViewPanel.UndockHolder holder = ((ViewPanel) component).getUndockHolder();
            // The holder's showView runs before the holder takes the panel's place as the tab
            // component.
            holder.showView();
            component = holder;
        }
        super.insertTab(title, icon, component, tip, index);
    }
}
