// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.plaf.TableUIDelegate;
import java.awt.Graphics;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

/** Table UI for cell span tables: painting is done by the {@link TableUIDelegate} from {@link #createUIDelegate()}. */
public class BasicCellSpanTableUI extends BasicTableUI {
    protected TableUIDelegate _delegate;

    public BasicCellSpanTableUI() {
    }

    public static ComponentUI createUI(JComponent c) {
        return new BasicCellSpanTableUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        _delegate = createUIDelegate();
    }

    protected TableUIDelegate createUIDelegate() {
        return new BasicCellSpanTableUIDelegate(table, rendererPane);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        if (_delegate == null) {
            _delegate = createUIDelegate();
        }
        _delegate.paint(g, c);
    }
}
