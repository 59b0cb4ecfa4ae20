/*
 * White panel that shows one icon at its bottom edge. ViewSelector puts it on the default layer of
 * a layered pane, beneath the transparent tree.
 */
package com.welneria.framework.gui.navtree;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

class IconPanel extends JPanel
{
    private JLabel iconLabel;
    private int iconHeight;
    /**
     * -1 means not yet laid out; the first doLayout stores the icon's bottom position here.
     */
    private int labelY = -1;
    final ViewSelector owner;

    IconPanel ( ViewSelector owner, Icon icon )
    {
        super();
        
        this.owner = owner;
        
        iconLabel = new JLabel ( icon );
        iconHeight = iconLabel.getPreferredSize().height;
        setBackground ( Color.WHITE );
        add ( iconLabel );
    }
    
    @Override
    public void doLayout()
    {
        // Keep the icon at its first bottom position, moving it down only when the panel grows
        if ( labelY == -1 )
        {
            labelY = getHeight() - iconHeight;
        }
        // E.g. with an icon 40 high, a first height of 200 gives labelY 160. A later height of 150
        // keeps y at 160, and a height of 300 moves it to 260.
        int y = Math.max ( labelY, getHeight() - iconHeight );
        iconLabel.setBounds ( 0, y, getWidth(), iconHeight );
    }

}
