/*
 * Toolbar and menu action that forwards to a replaceable delegate action and follows its enabled
 * state. It listens for the delegate's property changes, and the enabled state is recalculated on
 * the event dispatch thread from the delegate and a separate disabled flag.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ExportViewAction extends ToolbarAction implements PropertyChangeListener {
  /**
   * Shortcut is R combined with PopupMenuItem's menu shortcut mask.
   */
  public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_R, PopupMenuItem.MENU_SHORTCUT_MASK);

  private static final Icon exportSmallIcon = FrontendUi.loadImage("export_16.png");
  private static final Icon exportLargeIcon = FrontendUi.loadImage("export_24.png");

  private Action delegate;

  /**
   * Starts true, matching setEnabled(false) in the constructor, so the action stays off until
   * setDisabled(false) is called and an enabled delegate is set.
   */
  private boolean disabled = true;

  public ExportViewAction() {
    setEnabled(false);
    putValue(NAME, FrontendMessages.getMessage("export.view.action"));
    setToolbarText(FrontendMessages.getMessage("export.view.toolbar"));
    putValue(SMALL_ICON, exportSmallIcon);
    putValue("largeIcon", exportLargeIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("export.view.description"));
    putValue(ACCELERATOR_KEY, shortcut);
  }

  public void setDelegate(Action delegate) {
    // The old delegate is detached first so its enabled changes no longer reach this action.
    removeDelegateListener();
    this.delegate = delegate;
    if (delegate != null) {
      delegate.addPropertyChangeListener(this);
    }
    // Recalculates the enabled state, which is false when the new delegate is null.
    getGroupSize();
  }

  private void removeDelegateListener() {
    if (delegate != null) {
      delegate.removePropertyChangeListener(this);
    }
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
    getGroupSize();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Does nothing when no delegate is set.
    if (delegate != null)
      delegate.actionPerformed(e);
  }

  private void getGroupSize() {
    // Runs later on the event dispatch thread; it is enabled only when not disabled, a delegate
    // exists, and that delegate is enabled.
    GuiUtils.runLaterOnEdt(() -> setEnabled(!disabled && delegate != null && delegate.isEnabled()));
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Only "enabled" changes are handled, and the delegate's new value is copied straight to this
    // action.
    if (evt.getPropertyName().equals("enabled")) {
      boolean enabled = (Boolean)evt.getNewValue();
      setEnabled(enabled);
    }
  }
}
