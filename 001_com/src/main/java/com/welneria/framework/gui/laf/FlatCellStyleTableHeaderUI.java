/*
 * A FlatLaf table header UI that hands painting, sizing and mouse handling for cell-style headers
 * to a TableHeaderUIDelegate. installDefaults creates the delegate. It prefers a class named in
 * UIDefaults under the header's delegate class ID and otherwise uses a
 * BasicCellStyleTableHeaderUIDelegate. uninstallDefaults detaches the delegate's listeners and
 * clears it. The inner mouse handler forwards events to the delegate while one exists and the
 * header is enabled, and setRolloverColumn keeps the rollover index that getRolloverColumn
 * reports.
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
	/**
     * The UI delegate.
     */
    protected TableHeaderUIDelegate headerUIDelegate;

    @SuppressWarnings({ "unused" })
	public static ComponentUI createUI(JComponent c) {
        return new FlatCellStyleTableHeaderUI();
    }

    /**
     * Installs the defaults that are unlikely to be changed by the developer.
     */
    @Override
    protected void installDefaults() {
    	// Created before the superclass defaults are installed. The delegate constructor needs
    	// header and rendererPane, and Swing's installUI sets both before it calls
    	// installDefaults.
    	headerUIDelegate = createHeaderUIDelegate();
        super.installDefaults();
    }

    @Override
    protected void uninstallDefaults() {
    	super.uninstallDefaults();
    	// Clearing the field after detaching the listeners makes the null checks in the mouse
    	// handler ignore any later events.
    	headerUIDelegate.uninstallAllListeners();
    	headerUIDelegate = null;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Only the basic delegate type exposes paint; with any other delegate this method paints
        // nothing.
        if (headerUIDelegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            ((BasicCellStyleTableHeaderUIDelegate) headerUIDelegate).paint(g, c);
        }
    }
    
    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Falls back to FlatLaf sizing when the delegate is not the basic type.
        if (headerUIDelegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            return ((BasicCellStyleTableHeaderUIDelegate) headerUIDelegate).getPreferredSize(c);
        }
        else {
            return super.getPreferredSize(c);
        }
    }
    
    private TableHeaderUIDelegate createUIDelegateFromDefaults() {
        // A header that is not a CellStyleTableHeader gets no delegate from the defaults, so
        // createHeaderUIDelegate uses the default one.
        if (!(header instanceof CellStyleTableHeader)) {
            return null;
        }
        else {
            TableHeaderUIDelegate uiDelegate = null;
            UIDefaults defaults = UIManager.getDefaults();
            Object delegate = defaults.get(((CellStyleTableHeader) header).getUIDelegateClassID());
            if (delegate instanceof String) {
                // The registered class needs a (JTableHeader, CellRendererPane) constructor; a
                // created object of any other type is discarded and null is returned.
                Object o = ReflectionUtils.createInstance((String) delegate, new Class[] {JTableHeader.class, CellRendererPane.class},
                        new Object[] {header, rendererPane});
                if (o instanceof TableHeaderUIDelegate) {
                    uiDelegate = (TableHeaderUIDelegate) o;
                }
            }
            return uiDelegate;
        }
    }

    protected TableHeaderUIDelegate createHeaderUIDelegate() {
        TableHeaderUIDelegate delegate = createUIDelegateFromDefaults();
        return (delegate != null) ? delegate : createDefaultUIDelegate();
    }
    
    /**
     * Creates a new instance of the default UI delegate.
     *
     * @return the new created instance.
     */
    protected TableHeaderUIDelegate createDefaultUIDelegate() {
        return new BasicCellStyleTableHeaderUIDelegate(header, rendererPane);
    }
    
    public TableHeaderUIDelegate getHeaderUIDelegate() {
        return headerUIDelegate;
    }

    /**
     * Index of the column under the mouse, or -1 when there is none.
     */
    private int rolloverColumn = -1;

    /**
     * Gets which column that the mouse is moving over currently.
     *
     * @return the current rollover column.
     */
    @Override
    public int getRolloverColumn() {
        return rolloverColumn;
    }

    /**
     * Sets the rollover column.
     *
     * @param rolloverColumn the new rollover column
     */
    public void setRolloverColumn(int rolloverColumn) {
        // A repeated value returns early, so no redundant update is issued; a move from column 2
        // to column 3 calls rolloverColumnUpdated(2, 3).
        if (this.rolloverColumn == rolloverColumn) {
            return;
        }
        int oldRolloverColumn = this.rolloverColumn;
        this.rolloverColumn = rolloverColumn;

        // The update callback runs only when SystemInfo.isJdk6Above reports true; otherwise only
        // the field changes.
        if (SystemInfo.isJdk6Above()) {
            rolloverColumnUpdated(oldRolloverColumn, this.rolloverColumn);
        }
    }

    @Override
    protected MouseInputListener createMouseInputListener() {
        return new CellStyleMouseHandler();
    }
    
    /**
     * Each event reaches the delegate only while a delegate exists and the header is enabled.
     * Clicked, moved, entered and exited run the superclass handling first and then the delegate.
     */
    public class CellStyleMouseHandler extends BasicTableHeaderUI.MouseInputHandler {
    	@Override
    	public void mouseClicked(MouseEvent e) {
    	    super.mouseClicked(e);
            if(headerUIDelegate != null && header.isEnabled()) {
                headerUIDelegate.mouseClicked(e);
            }
        }
    	
    	@Override
    	public void mousePressed(MouseEvent e) {
    		// Pressed and dragged events go to the delegate alone; the superclass versions of
    		// these two handlers are not called.
    		if(headerUIDelegate!= null && header.isEnabled()) {
    			headerUIDelegate.mousePressed(e);
    		}
    	}
    	
    	@Override
    	public void mouseMoved(MouseEvent e) {
    	    super.mouseMoved(e);
            if (headerUIDelegate != null && header.isEnabled()) {
                headerUIDelegate.mouseMoved(e);
            }
        }
    	
    	@Override
    	public void mouseDragged(MouseEvent e) {
    		if(headerUIDelegate!= null && header.isEnabled()) {
    			headerUIDelegate.mouseDragged(e);
    		}
    	}

    	@Override
    	public void mouseReleased(MouseEvent e) {
    		if(headerUIDelegate!= null && header.isEnabled()) {
    			headerUIDelegate.mouseReleased(e);
    		}
    		// The superclass sees the release only after the delegate has handled it.
    		super.mouseReleased(e);
    	}
    	
    	@Override
    	public void mouseEntered(MouseEvent e) {
    	    super.mouseEntered(e);
            if (headerUIDelegate != null && header.isEnabled()) {
                headerUIDelegate.mouseEntered(e);
            }
        }
    	
    	@Override
    	public void mouseExited(MouseEvent e) {
    	    super.mouseExited(e);
            if (headerUIDelegate != null && header.isEnabled()) {
                headerUIDelegate.mouseExited(e);
            }
        }
    }
}
