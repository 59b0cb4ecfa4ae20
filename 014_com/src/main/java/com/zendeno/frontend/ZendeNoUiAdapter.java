/*
 * Supplies the framework's application hooks for this program, mostly by forwarding dialogs, help
 * text and icons to SwingLafUtils and its help handler. The remaining methods return fixed values:
 * the application name, the preference root and localisation turned on. The application directory
 * comes from AttachPaths.getDistDir().
 */
package com.zendeno.frontend;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.attach.AttachPaths;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;

public class ZendeNoUiAdapter extends FrameworkApplication {
   @Override
   public <E extends Enum<E>> E showOptionDialog(Component parent, String title, String message, E defaultOption, E altOption, int messageType) {
      return SwingLafUtils.showOptionDialog(parent, title, message, defaultOption, altOption, messageType);
   }

   @Override
   public void showMessage(Component parent, String title, String message, int messageType) {
      SwingLafUtils.showMessage(parent, title, message, messageType);
   }

   @Override
   public JButton createButton(String helpKey) {
      // The button shows the text "Help" with an icon passed through hideIconOnMac. The help key
      // is registered on the button itself through the help handler.
      JButton button = new JButton("Help", SwingLafUtils.hideIconOnMac(SwingLafUtils.HELP_ICON));
      SwingLafUtils.getHelpHandler().setHelpText(button, helpKey);
      return button;
   }

   @Override
   public void setHelpText(JComponent component, String helpId) {
      SwingLafUtils.getHelpHandler().setHelpText(component, helpId);
   }

   @Override
   public void setDefaultButton(JRootPane dialog, String id) {
      SwingLafUtils.getHelpHandler().setDefaultButton(dialog, id);
   }

   @Override
   public List<? extends Image> getWindowImageIcons() {
      return SwingLafUtils.WINDOW_ICONS;
   }

   @Override
   public String getApplicationName() {
      return "ZendeNo";
   }

   @Override
   public void showError(String text) {
      // The text goes to the help handler's showHelp, not to showMessage.
      SwingLafUtils.getHelpHandler().showHelp(text);
   }

   @Override
   public String getApplicationName2() {
      return "com/zendeno";
   }

   @Override
   public String getPreferenceRootPath() {
      // Preferences use the same "com/zendeno" string, so changing getApplicationName2() moves
      // both.
      return getApplicationName2();
   }

   @Override
   public boolean isLocalized() {
      return true;
   }

   @Override
   public File getAppDirectory() {
      return AttachPaths.getDistDir();
   }
}
