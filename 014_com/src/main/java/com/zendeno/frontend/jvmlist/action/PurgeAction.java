/*
 * Toolbar action for a JvmListPanel that, when triggered, asks the panel to drop every row whose
 * home directory no longer exists and then report how many were purged.
 */
package com.zendeno.frontend.jvmlist.action;

import com.welneria.framework.gui.list.action.PanelAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.jvmlist.JvmListPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action that removes non-existing JREs from the list.
 */
public class PurgeAction extends PanelAction<JvmListPanel> {
  /**
   * Loaded once and shared by all instances.
   */
  private static final Icon icon = IconLoader.loadIcon("cleanup_16.png");

  /**
   * Constructor.
   * @param parentPanel the parent panel
   */
  public PurgeAction(JvmListPanel parentPanel) {
    super(parentPanel);
    putValue(NAME, "Purge");
    putValue(SHORT_DESCRIPTION, "Purge all non-existing JREs from the list");
    putValue(SMALL_ICON, icon);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Delegates all the work, including the result message, to the panel.
    getPanel().purgeMissingJvms();
  }
}
