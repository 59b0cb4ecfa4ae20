/*
 * FlatLaf table header UI that hands painting, preferred size and most mouse handling to a JIDE
 * TableHeaderUIDelegate. The delegate is chosen in installDefaults: a class named in UIManager
 * under the header's delegate class ID when the header is a CellStyleTableHeader, otherwise a
 * BasicCellStyleTableHeaderUIDelegate; uninstallDefaults releases its listeners and clears it.
 * Mouse events pass through DelegatingMouseHandler, which forwards them to the delegate while the
 * header is enabled. The rollover column is kept in this class and reported through its own
 * getter.
 */
package com.welneria.framework.gui.laf;

import com.formdev.flatlaf.ui.FlatTableHeaderUI;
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
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

public class FlatCellStyleTableHeaderUI extends FlatTableHeaderUI implements DelegateTableHeaderUI {
    protected TableHeaderUIDelegate delegate;

    public static ComponentUI createUI(JComponent c) {
        return new FlatCellStyleTableHeaderUI();
    }

    @Override
    protected void installDefaults() {
        // Needs header and rendererPane, which BasicTableHeaderUI.installUI assigns before it
        // calls installDefaults.
        delegate = createDelegate();
        super.installDefaults();
    }

    @Override
    protected void uninstallDefaults() {
        super.uninstallDefaults();
        // Assumes installDefaults ran first, since delegate is dereferenced without a null check.
        delegate.uninstallAllListeners();
        delegate = null;
    }

    @Override
    public void paint(final Graphics g, final JComponent c) {
        // With a custom delegate of another type nothing is painted here, because only the basic
        // delegate is asked to paint.
        if (delegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            ((BasicCellStyleTableHeaderUIDelegate) delegate).paint(g, c);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        return delegate instanceof BasicCellStyleTableHeaderUIDelegate
                ? ((BasicCellStyleTableHeaderUIDelegate) delegate).getPreferredSize(c) : super.getPreferredSize(c);
    }

    private TableHeaderUIDelegate findCustomDelegate() {
        if (header instanceof CellStyleTableHeader) {
            UIDefaults ui = UIManager.getDefaults();
            // The looked-up default must be a class name String; the instance is built through a
            // (JTableHeader, CellRendererPane) constructor and kept only if it implements
            // TableHeaderUIDelegate, otherwise null is returned.
            Object delegate = ui.get(((CellStyleTableHeader) header).getUIDelegateClassID());
            if (delegate instanceof String) {
                delegate = ReflectionUtils.createInstance((String) delegate, new Class<?>[]{JTableHeader.class, CellRendererPane.class}, new Object[]{header, rendererPane});
                if (delegate instanceof TableHeaderUIDelegate) {
                    return (TableHeaderUIDelegate) delegate;
                }
            }
        }
        return null;
    }

    /**
     * Search custom TableHeaderUIDelegate. If not found, create default TableHeaderUIDelegate;
     *
     * @return a TableHeaderUIDelegate
     */
    protected TableHeaderUIDelegate createDelegate() {
        TableHeaderUIDelegate delegate = findCustomDelegate();
        if (delegate != null) {
            return delegate;
        }

        return createBasicDelegate();
    }

    protected TableHeaderUIDelegate createBasicDelegate() {
        return new BasicCellStyleTableHeaderUIDelegate(header, rendererPane);
    }

    public TableHeaderUIDelegate getHeaderUIDelegate() {
        return delegate;
    }



    /**
     * Starts at -1, meaning no rollover column.
     */
    private int rolloverColumn = -1;

    @Override
    public int getRolloverColumn() {
        return rolloverColumn;
    }

    public void setRolloverColumn(int rolloverColumn) {
        // Only a real change does work; on JDK 6 or later rolloverColumnUpdated gets the old and
        // new index, so moving from column 2 to 3 passes (2, 3).
        if (this.rolloverColumn != rolloverColumn) {
            int old = this.rolloverColumn;
            this.rolloverColumn = rolloverColumn;

            if (SystemInfo.isJdk6Above()) {
                rolloverColumnUpdated(old, this.rolloverColumn);
            }
        }
    }

    @Override
    protected MouseInputListener createMouseInputListener() {
        // The base UI calls this while installing its listeners, so this handler replaces the
        // basic one.
        return new DelegatingMouseHandler();
    }

    public class DelegatingMouseHandler extends BasicTableHeaderUI.MouseInputHandler {
        /**
         * Same object as the enclosing UI, so delegate is read afresh on each event and stays
         * unread once uninstall has set it to null.
         */
        final FlatCellStyleTableHeaderUI ui = FlatCellStyleTableHeaderUI.this;

        public DelegatingMouseHandler() {
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            if (ui.delegate != null && header.isEnabled()) {
                ui.delegate.mouseClicked(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Pressed and dragged skip the base handler entirely, so only the delegate reacts to
            // them.
            if (ui.delegate != null && header.isEnabled()) {
                ui.delegate.mousePressed(e);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            if (ui.delegate != null && header.isEnabled()) {
                ui.delegate.mouseMoved(e);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (ui.delegate != null && header.isEnabled()) {
                ui.delegate.mouseDragged(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Released goes to the delegate before the base handler, the reverse of clicked,
            // moved, entered and exited.
            if (ui.delegate != null && header.isEnabled()) {
                ui.delegate.mouseReleased(e);
            }
            super.mouseReleased(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            super.mouseEntered(e);
            if (ui.delegate != null && header.isEnabled()) {
                ui.delegate.mouseEntered(e);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            if (ui.delegate != null && header.isEnabled()) {
                ui.delegate.mouseExited(e);
            }
        }
    }
}
