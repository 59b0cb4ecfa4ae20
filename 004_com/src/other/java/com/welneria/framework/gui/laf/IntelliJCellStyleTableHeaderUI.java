/*
 * Darcula table header UI that hands painting, preferred size and mouse handling to a JIDE
 * TableHeaderUIDelegate. installDefaults picks the delegate: a class registered in UIManager under
 * a CellStyleTableHeader's delegate class ID, or else createBasicDelegate, which subclasses
 * override. The delegate lives from installDefaults to uninstallDefaults, and
 * DelegatingMouseHandler checks it for null. The class also keeps its own rollover column and, on
 * JDK 6 and later, reports changes to it through rolloverColumnUpdated.
 */
package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderUI;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.plaf.DelegateTableHeaderUI;
import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate;
import com.jidesoft.utils.ReflectionUtils;
import com.jidesoft.utils.SystemInfo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

public class IntelliJCellStyleTableHeaderUI extends DarculaTableHeaderUI implements DelegateTableHeaderUI {

    public static ComponentUI createUI(JComponent h) {
        return new IntelliJCellStyleTableHeaderUI();
    }

    protected TableHeaderUIDelegate delegate;

    @Override
    protected void installDefaults() {
        // BasicTableHeaderUI.installUI sets header and rendererPane before it calls
        // installDefaults, so the delegate can be built from them here.
        delegate = createDelegate();
        super.installDefaults();
    }

    @Override
    protected void uninstallDefaults() {
        super.uninstallDefaults();
        // Removes the delegate's listeners and nulls the field, so mouse events arriving after
        // uninstall skip it.
        delegate.uninstallAllListeners();
        delegate = null;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The background is always painted; the header cells are painted only when the delegate is
        // a BasicCellStyleTableHeaderUIDelegate, which draws them.
        paintBackground(g, c);
        if (delegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            ((BasicCellStyleTableHeaderUIDelegate) delegate).paint(g, c);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        if (delegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            return ((BasicCellStyleTableHeaderUIDelegate) delegate).getPreferredSize(c);
        }
        else {
            // Other delegate types fall back to the inherited size.
            return super.getPreferredSize(c);
        }
    }

    private TableHeaderUIDelegate createCustomDelegate() {
        // Only a CellStyleTableHeader can name a custom delegate. The registered class needs a
        // (JTableHeader, CellRendererPane) constructor, and anything else yields null.
        if (header instanceof CellStyleTableHeader) {
            Object delegateString = UIManager.getDefaults().get(((CellStyleTableHeader) header).getUIDelegateClassID());
            if (delegateString instanceof String) {
                Object obj = ReflectionUtils.createInstance((String) delegateString,
                        new Class[]{JTableHeader.class, CellRendererPane.class}, new Object[]{header, rendererPane});
                if (obj instanceof TableHeaderUIDelegate) {
                    return (TableHeaderUIDelegate) obj;
                }
            }
        }
        return null;
    }

    protected TableHeaderUIDelegate createDelegate() {
        TableHeaderUIDelegate delegate = createCustomDelegate();
        if (delegate != null) {
            return delegate;
        } else {
            return createBasicDelegate();
        }
    }

    /**
     * Overridable fallback; IntelliJSortableTableHeaderUI returns a sortable delegate here.
     */
    protected TableHeaderUIDelegate createBasicDelegate() {
        return new BasicCellStyleTableHeaderUIDelegate(header, rendererPane);
    }

    public TableHeaderUIDelegate getHeaderUIDelegate() {
        return delegate;
    }

    /**
     * -1 means no column is under the mouse.
     */
    private int rolloverColumn = -1;

    @Override
    public int getRolloverColumn() {
        return rolloverColumn;
    }

    public void setRolloverColumn(int rolloverColumn) {
        // Only real changes are reported: going from 2 to 5 calls rolloverColumnUpdated(2, 5),
        // while setting 5 again does nothing.
        if (this.rolloverColumn != rolloverColumn) {
            int oldValue = this.rolloverColumn;
            this.rolloverColumn = rolloverColumn;
            // The update callback is only called on JDK 6 or later.
            if (SystemInfo.isJdk6Above()) {
                rolloverColumnUpdated(oldValue, this.rolloverColumn);
            }
        }
    }

    @Override
    protected MouseInputListener createMouseInputListener() {
        // Replaces the basic mouse listener so header mouse events also reach the delegate.
        return new DelegatingMouseHandler();
    }

    /**
     * Each event goes to the delegate only while the delegate exists and the header is enabled.
     * Clicked, moved, entered and exited run the inherited handling first, and released runs the
     * delegate first. Pressed and dragged skip the inherited handling entirely, so a disabled
     * header ignores them.
     */
    public class DelegatingMouseHandler extends BasicTableHeaderUI.MouseInputHandler {

        public DelegatingMouseHandler() {
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseClicked(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (delegate != null && header.isEnabled()) {
                delegate.mousePressed(e);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseMoved(e);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (delegate != null && header.isEnabled()) {
                delegate.mouseDragged(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (delegate != null && header.isEnabled()) {
                delegate.mouseReleased(e);
            }
            super.mouseReleased(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            super.mouseEntered(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseEntered(e);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            if (delegate != null && header.isEnabled()) {
                delegate.mouseExited(e);
            }
        }
    }
}
