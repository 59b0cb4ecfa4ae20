/*
 * Asks the user for a line of text through MessageDialogs, using a fixed edit icon and a plain
 * message type, and returns the value as a String.
 */
package com.zendeno.frontend.detail;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.platform.StringUtils;
import com.app.ui.CascadeFrame;
import com.app.ui.MessageDialogs;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class InputDialog {
  // --- FIELDS ---------------------------------------

  private static final Icon editIcon = FrontendUtil.loadImage("edit_32.png");

  // --- PUBLIC METHODS ---------------------------------------

  public static String showInput(CascadeFrame component, String title, String message, String initialValue) {
    // The message is padded with trailing spaces to 90 characters, so a 20-character message gets
    // 70 spaces.
    return (String) MessageDialogs.showInputDialog(
        component,
        message + StringUtils.repeat(" ", 90 - message.length()), // pad the message with spaces
        title,
        JOptionPane.PLAIN_MESSAGE,
        editIcon,
        null,
        initialValue);
  }
}
