/*
 * Supplies the popup for extended combo boxes as a JidePopup whose heavyweight window ignores any
 * x and y given to setBounds. internalShowPopup records the requested point in the location field.
 * The ResizableWindow later built by createHeavyweightPopupContainer reads that field on every
 * setBounds and keeps only the width and height passed in. So a show call has to come before any
 * bounds change on that window.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.BaseFrame;
import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.ResizableWindow;

import java.awt.Component;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Combo box popup whose heavyweight window is always placed at the location passed to internalShowPopup.
 */
class ComboBoxPopup extends ExComboBoxPopup {
  ComboBoxPopup(JComboBox comboBox) {
    super(comboBox);
  }

  protected JidePopup createPopupWindow() {
    JidePopup popup = new JidePopup() {
      private Point location;

      @Override
      protected void internalShowPopup(int x, int y, Component owner) {
        // Recorded before the superclass call so the point is already in place for any setBounds
        // that call triggers.
        location = new Point(x, y);
        super.internalShowPopup(x, y, owner);
      }

      @Override
      protected ResizableWindow createHeavyweightPopupContainer(Component owner) {
        ResizableWindow window = createResizableWindow(findParentWindow(owner));
        window.getContentPane().add(this);

        // Each optional client property is applied to the window only when it holds the expected
        // type; values of any other type are ignored.
        final Object windowOpaque = getClientProperty("windowOpaque");
        if (windowOpaque instanceof Boolean) {
          JideSwingUtilities.setWindowOpaque(window, ((Boolean) windowOpaque).booleanValue());
        }

        final Object windowOpacity = getClientProperty("windowOpacity");
        if (windowOpacity instanceof Float) {
          JideSwingUtilities.setWindowOpacity(window, ((Float) windowOpacity).floatValue());
        }

        final Object windowShape = getClientProperty("windowShape");
        if (windowShape instanceof Shape) {
          JideSwingUtilities.setWindowShape(window, (Shape) windowShape);
        }

        return window;
      }

      private ResizableWindow createResizableWindow(Window parent) {
        ResizableWindow resizableWindow = new ResizableWindow(parent) {
          @Override
          public void setBounds(int x, int y, int width, int height) {
            // The position comes from the point saved in internalShowPopup: setBounds(0, 0, 200,
            // 150) after a show at (40, 300) places the window at (40, 300) with size 200 by 150.
            super.setBounds(location.x, location.y, width, height);
          }
        };
        resizableWindow.setName("JidePopup");
        return resizableWindow;
      }

      private Window findParentWindow(Component c) {
        // Falls back to the application's active window when the owner is not inside one. When
        // neither exists it throws IllegalStateException, so the window is never created without a
        // parent.
        Window w = SwingUtilities.getWindowAncestor(c);
        if (w != null) {
          return w;
        }
        w = BaseFrame.getActiveWindow();
        if (w != null) {
          return w;
        }
        throw new IllegalStateException("Parent window of " + c + " is null");
      }
    };

    // A factory value of -1 is skipped, leaving the popup's own type in place.
    int popupType = JidePopupFactory.getPopupType();
    if (popupType != -1) {
      popup.setPopupType(popupType);
    }
    // The popup is attached, fixed in size and borderless, and is tagged as a combo box popup
    // through the popupType client property.
    popup.setDetached(false);
    popup.setResizable(false);
    popup.putClientProperty("popupType", "comboBox");
    popup.setPopupBorder(BorderFactory.createEmptyBorder());
    return popup;
  }
}
