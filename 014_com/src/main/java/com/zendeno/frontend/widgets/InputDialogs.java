/*
 * Shows a modal text-entry dialog with an edit icon, owned by the window that contains the given
 * component, and returns what the user typed.
 */
package com.zendeno.frontend.widgets;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.DialogUtil;

public class InputDialogs {
   private static final Icon EDIT_ICON = DialogUtil.loadIcon("edit_32.png");

   public static String askInput(Component relativeTo, String title, String message, String initialValue) {
      // A component that is itself a Window is used directly; otherwise its nearest Window
      // ancestor becomes the dialog owner.
      Window window = (Window)(relativeTo instanceof Window ? relativeTo : SwingUtilities.getAncestorOfClass(Window.class, relativeTo));
      int msgLength = message.length();
      // The message is padded with spaces up to 90 characters, which sets a minimum text width for
      // the dialog; a 30-character message gets 60 spaces.
      String paddedMessage = message + StringUtils.repeat(" ", 90 - msgLength);
      // -1 is JOptionPane.PLAIN_MESSAGE. With no selection values the dialog shows a free-text
      // field prefilled with initialValue, and the result is null when the user cancels.
      String value = (String)JOptionPane.showInputDialog(window, paddedMessage, title, -1, EDIT_ICON, (Object[])null, initialValue);
      return value;
   }
}
