/*
 * Header UI for sortable tables, identical to its parent except that the fallback delegate is
 * JIDE's sortable delegate. That fallback is used when no custom delegate class is registered, and
 * it then handles painting and mouse events.
 */
package com.welneria.framework.gui.laf;

import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicSortableTableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class IntelliJSortableTableHeaderUI extends IntelliJCellStyleTableHeaderUI {

    public static ComponentUI createUI(JComponent h) {
        return new IntelliJSortableTableHeaderUI();
    }

    @Override
    protected TableHeaderUIDelegate createBasicDelegate() {
        return new BasicSortableTableHeaderUIDelegate(header, rendererPane);
    }

}
