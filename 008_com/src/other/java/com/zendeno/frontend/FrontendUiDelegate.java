/*
 * Implements the AppContext callbacks for this application by passing dialogs, help buttons, help
 * keys, help topics and icons to GuiHelper. It also supplies the application name and a package
 * prefix written in slash-separated path form.
 */
package com.zendeno.frontend;

import com.sylanex.base.AppContext;
import com.sylanex.base.util.Flags;

import java.awt.Component;
import java.awt.Image;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;

public class FrontendUiDelegate extends AppContext {

  @Override
  public <E extends Enum<E>> E showChoiceDialog(Component communicationComponent, String message,
                                                E choices, E defaultChoice, int type) {
    return GuiHelper.selectEnum(communicationComponent, message, choices, defaultChoice, type);
  }

  @Override
  public void showMessageDialog(Component component, String message, int type) {
    GuiHelper.showMessage(component, message, type);
  }

  @Override
  public JButton createHelpButton(String helpTopic) {
    // The button's icon is converted from GuiHelper.errorIcon by Flags.toButtonIcon, and the help
    // topic is attached to the button afterwards.
    JButton button = new JButton("Help", Flags.toButtonIcon(GuiHelper.errorIcon));
    GuiHelper.enableHelpOnButton(button, helpTopic);
    return button;
  }

  @Override
  public void attachHelp(JComponent component, String helpTopic) {
    GuiHelper.enableHelp(component, helpTopic);
  }

  @Override
  public void installHelpKey(JRootPane rootPane, String helpTopic) {
    GuiHelper.installHelpKey(rootPane, helpTopic);
  }

  @Override
  public List<? extends Image> getIcons() {
    return GuiHelper.appIcons;
  }

  @Override
  public String getAppName() {
    return "ZendeNo";
  }

  @Override
  public void showHelp(String topic) {
    GuiHelper.showHelpTopic(topic);
  }

  @Override
  public String getPackagePrefix() {
    return "com/zendeno";
  }

}
