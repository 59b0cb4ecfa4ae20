/*
 * Table-of-contents navigator UI for JavaHelp. It takes its preferred width from
 * CustomHelpBroker's static tocWidth and draws tree nodes with a TocCellRenderer built from the
 * help set's combined map.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.help.JHelpTOCNavigator;
import javax.help.Map;
import javax.help.NavigatorView;
import javax.help.plaf.basic.BasicTOCNavigatorUI;
import javax.swing.JComponent;
import javax.swing.JTree;

public class CustomHelpBroker$MyTOCNavigatorUI extends BasicTOCNavigatorUI
{
    public static javax.swing.plaf.ComponentUI createUI(JComponent x) {
        return new CustomHelpBroker$MyTOCNavigatorUI((JHelpTOCNavigator)x);
    }
    
    private CustomHelpBroker$MyTOCNavigatorUI(JHelpTOCNavigator jc) {
        super(jc);
    }
    
    public Dimension getPreferredSize(JComponent c) {
        // Only the width can be configured; the preferred height is always the constant 100.
        return new Dimension(com.welneria.framework.gui.CustomHelpBroker.tocWidth, 100);
    }
    
    protected void setCellRenderer(NavigatorView view, JTree tree) {
        Map map = view.getHelpSet().getCombinedMap();
        TocCellRenderer renderer = new TocCellRenderer(map);
        tree.setCellRenderer( renderer );
    }
}
