/*
 * JIDE popup for the combo box that records where it is shown and hosts itself in an
 * AnchoredResizableWindow, which keeps that recorded origin whenever its bounds are set.
 * internalShowPopup stores the point before the superclass continues showing, so the point is in
 * place before any container placement. The heavyweight container takes its parent window from the
 * owner component, and its opacity, transparency and shape from this popup's client properties.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.BaseFrame;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.ResizableWindow;

import java.awt.Component;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Window;

import javax.swing.SwingUtilities;

class ComboBoxJidePopup extends JidePopup {
    Point popupLocation;
    final FlatComboBoxPopup owner;

    ComboBoxJidePopup(FlatComboBoxPopup owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void internalShowPopup(int x, int y, Component owner) {
        // Recorded first because AnchoredResizableWindow.setBounds reads this field.
        popupLocation = new Point(x, y);
        super.internalShowPopup(x, y, owner);
    }

    @Override
    protected ResizableWindow createHeavyweightPopupContainer(Component owner) {
        ResizableWindow popup = createResizableWindow(findParentWindow(owner));
        popup.getContentPane().add(this);

        Object value = getClientProperty("windowOpaque");
        // Each client property is applied only when it has the expected type; an absent or wrongly
        // typed value leaves the window as created.
        if (value instanceof Boolean) {
            JideSwingUtilities.setWindowOpaque(popup, (Boolean) value);
        }
        value = getClientProperty("windowOpacity");
        if (value instanceof Float) {
            JideSwingUtilities.setWindowOpacity(popup, (Float) value);
        }
        value = getClientProperty("windowShape");
        if (value instanceof Shape) {
            JideSwingUtilities.setWindowShape(popup, (Shape) value);
        }
        return popup;
    }

    private ResizableWindow createResizableWindow(Window windowAncestor) {
        ResizableWindow popup = new AnchoredResizableWindow(this, windowAncestor);
        popup.setName("JidePopup");
        return popup;
    }

    private Window findParentWindow(Component owner) {
        // Tries the owner's window ancestor, then BaseFrame's active window, and throws
        // IllegalStateException when both are null, so no container is built without a parent.
        Window parentWindow = SwingUtilities.getWindowAncestor(owner);
        if (parentWindow != null) {
            return parentWindow;
        }

        parentWindow = BaseFrame.getActiveWindow();
        if (parentWindow != null) {
            return parentWindow;
        }

        throw new IllegalStateException("Parent window of " + owner + " is null");
    }
}
