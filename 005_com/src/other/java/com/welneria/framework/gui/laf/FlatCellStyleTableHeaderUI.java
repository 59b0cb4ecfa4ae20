/*
 * FlatLaf table header UI that hands painting, preferred sizing and mouse handling to a JIDE
 * TableHeaderUIDelegate. installDefaults creates the delegate, preferring a class named in
 * UIDefaults under the header's delegate class ID and falling back to a
 * BasicCellStyleTableHeaderUIDelegate; uninstallDefaults detaches it. Painting and sizing use the
 * delegate only when it is a BasicCellStyleTableHeaderUIDelegate. DelegatingMouseHandler forwards
 * mouse events to the delegate while the header is enabled. A rollover column index is tracked
 * separately from the delegate.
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
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

/**
 * A FlatLaf table header UI that delegates painting, sizing and mouse handling to a JIDE
 * {@link TableHeaderUIDelegate}.
 */
public class FlatCellStyleTableHeaderUI extends FlatTableHeaderUI implements DelegateTableHeaderUI {

    /**
     * Set in installDefaults and reset to null in uninstallDefaults; the mouse handler tests for
     * null before forwarding.
     */
    protected TableHeaderUIDelegate delegate;

    public static ComponentUI createUI(final JComponent h) {
        return new FlatCellStyleTableHeaderUI();
    }

    @Override
    protected void installDefaults() {
        // Created before super.installDefaults, so the delegate already exists while the base
        // installation runs; createDelegate passes it the header and rendererPane fields.
        delegate = createDelegate();
        super.installDefaults();
    }

    @Override
    protected void uninstallDefaults() {
        super.uninstallDefaults();
        // Listeners are removed before the reference is dropped, so the delegate stops reacting to
        // the header after uninstall.
        delegate.uninstallAllListeners();
        delegate = null;
    }

    // @formatter:off
    /**
     * Paints the header.
     */
    // @formatter:on
    @Override
    public void paint(final Graphics g, final JComponent c) {
        // With any other delegate type, this method paints nothing, and the base class paint is
        // not called either.
        if (delegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            ((BasicCellStyleTableHeaderUIDelegate)delegate).paint(g, c);
        }
    }

    // @formatter:off
    /**
     * Accepts a component and returns its preferred size.
     */
    // @formatter:on
    @Override
    public Dimension getPreferredSize(final JComponent c) {
        return delegate instanceof BasicCellStyleTableHeaderUIDelegate
                ? ((BasicCellStyleTableHeaderUIDelegate)delegate).getPreferredSize(c)
                : super.getPreferredSize(c);
    }

    private TableHeaderUIDelegate createDelegateFromUIDefaults() {
        // Only a CellStyleTableHeader supplies a delegate class ID, so any other header gets the
        // basic delegate through createDelegate.
        if (!(header instanceof CellStyleTableHeader)) {
            return null;
        }
        Object uiDelegate = UIManager.getDefaults().get(((CellStyleTableHeader)header).getUIDelegateClassID());
        if (uiDelegate instanceof String) {
            // The class named in UIDefaults is built by reflection through a (JTableHeader,
            // CellRendererPane) constructor; a missing entry, a non-String value or a result that
            // is not a TableHeaderUIDelegate gives null.
            Object obj = ReflectionUtils.createInstance((String)uiDelegate,
                new Class[] {JTableHeader.class, CellRendererPane.class},
                new Object[] {header, rendererPane});
            if (obj instanceof TableHeaderUIDelegate) {
                return (TableHeaderUIDelegate)obj;
            }
        }
        return null;
    }

    // @formatter:off
    /**
     * Creates a UI delegate for this component.
     * 
     * @return delegate
     */
    // @formatter:on
    protected TableHeaderUIDelegate createDelegate() {
        TableHeaderUIDelegate delegate = createDelegateFromUIDefaults();
        if (delegate != null) {
            return delegate;
        }
        return createBasicDelegate();
    }

    /**
     * Creates a UI delegate for this component.
     * 
     * @return delegate
     */
    protected TableHeaderUIDelegate createBasicDelegate() {
        // Fallback used when UIDefaults names no usable delegate; subclasses can override it to
        // change the default.
        return new BasicCellStyleTableHeaderUIDelegate(header, rendererPane);
    }

    // @formatter:off
    /**
     * Gets the delegate.
     */
    // @formatter:on
    public TableHeaderUIDelegate getHeaderUIDelegate() {
        return delegate;
    }

    /**
     * The rollover column.
     */
    private int rolloverColumn = -1;

    // @formatter:off
    /**
     * Gets the rollover column.
     */
    // @formatter:on
    @Override
    public int getRolloverColumn() {
        return rolloverColumn;
    }

    // @formatter:off
    /**
     * Sets the rollover column.
     */
    // @formatter:on
    public void setRolloverColumn(int rolloverColumn) {
        // Only a real change is recorded. For example, going from -1 to 3 stores 3 and, on JDK 6
        // or later, calls rolloverColumnUpdated(-1, 3); setting 3 again does nothing.
        if (this.rolloverColumn != rolloverColumn) {
            int oldColumn = this.rolloverColumn;
            this.rolloverColumn = rolloverColumn;
            if (SystemInfo.isJdk6Above()) {
                rolloverColumnUpdated(oldColumn, this.rolloverColumn);
            }
        }
    }

    @Override
    protected MouseInputListener createMouseInputListener() {
        // Replaces the base mouse listener so that each event also reaches the delegate.
        return new DelegatingMouseHandler();
    }

    /**
     * A mouse handler which also passes events to {@link FlatCellStyleTableHeaderUI#getHeaderUIDelegate()}
     */
    public class DelegatingMouseHandler extends BasicTableHeaderUI.MouseInputHandler {

        @Override
        public void mouseClicked(final MouseEvent e) {
            super.mouseClicked(e);

            if (delegate != null && header.isEnabled()) {
                delegate.mouseClicked(e);
            }
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            // Unlike clicks, moves, enters and exits, presses and drags go only to the delegate,
            // so the base handler's press and drag handling does not run.
            if (delegate != null && header.isEnabled()) {
                delegate.mousePressed(e);
            }
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
            super.mouseMoved(e);

            if (delegate != null && header.isEnabled()) {
                delegate.mouseMoved(e);
            }
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
            if (delegate != null && header.isEnabled()) {
                delegate.mouseDragged(e);
            }
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            // The delegate sees the release before the base handler, the reverse of the order used
            // for clicks, moves, enters and exits.
            if (delegate != null && header.isEnabled()) {
                delegate.mouseReleased(e);
            }

            super.mouseReleased(e);
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
            super.mouseEntered(e);

            if (delegate != null && header.isEnabled()) {
                delegate.mouseEntered(e);
            }
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            super.mouseExited(e);

            if (delegate != null && header.isEnabled()) {
                delegate.mouseExited(e);
            }
        }
    }
}
