package com.welneria.framework.gui.selector.table;

import com.jidesoft.plaf.TableUIDelegate;
import com.jidesoft.plaf.basic.BasicCellSpanTableUI;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Cell-span table UI that hands painting to a TreeLineTableUI delegate built from this UI's table
 * and renderer pane.
 */
public class CustomTreeTableUI extends BasicCellSpanTableUI {

    /**
     * Creates the UI for the given component.
     * @param c  the table component
     * @return  a new UI instance
     */
    public static ComponentUI createUI(JComponent c) {
        return new CustomTreeTableUI();
    }

    /**
	 * Supplies the table UI delegate used by this UI.
	 *
	 * @return the table UI delegate
	 */
   	@Override
	protected TableUIDelegate createUIDelegate() {
		return new TreeLineTableUI(table, rendererPane);
	}
    
}
