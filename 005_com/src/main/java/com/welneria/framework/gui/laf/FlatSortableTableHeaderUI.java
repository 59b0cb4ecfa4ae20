/*
 * Table header UI that keeps the delegate-driven painting and mouse handling of
 * FlatCellStyleTableHeaderUI and also supplies, from createDefaultUIDelegate, a JIDE
 * sortable-header delegate built on the same header and renderer pane.
 */
package com.welneria.framework.gui.laf;

import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicSortableTableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class FlatSortableTableHeaderUI extends FlatCellStyleTableHeaderUI {

    public static ComponentUI createUI(final JComponent h) {
        return new FlatSortableTableHeaderUI();
    }

    @Override
    protected TableHeaderUIDelegate createDefaultUIDelegate() {
        return new BasicSortableTableHeaderUIDelegate(header, rendererPane);
    }
}
