/*
 * Popup menu populator for the recorded-objects view. On top of the inherited entries it adds
 * allocation tree and hot spot actions, a liveness mode submenu and a reset-GC action.
 * onReferenceChanged keeps the submenu selection and the reset item's visibility in step with the
 * scope.
 */
package com.zendeno.frontend.recordedobjects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.recordedobjects.actions.LivenessModeMenu;

import javax.swing.JMenuItem;

public class LivenessMenu extends AllObjectsColumnPopulator
{
  private LivenessModeMenu modeButton;

  private RecordedObjectsView owner4;

  public LivenessMenu(RecordedObjectsView p)
  {
    super(p, false);
    // Assigned before initialize() because populateMenu reads owner4.
    owner4 = p;

    initialize();
  }

  /**
   * Relies on populateMenu having already set modeButton and gcMenuItem.
   */
  public void onReferenceChanged(ObjectScope s)
  {
    modeButton.selectMode(s);
    gcMenuItem.setVisible(s != ObjectScope.LIVE);
  }

  private JMenuItem gcMenuItem;

  @Override
  protected void populateMenu(MenuBuilder b)
  {
    super.populateMenu(b);

    b.addAction(owner4.getAllocationTreeAction(), MenuBuilder.PRIORITY_NORMAL + 50);
    b.addAction(owner4.getAllocationHotSpotsAction(), MenuBuilder.PRIORITY_NORMAL + 50);

    modeButton = new LivenessModeMenu(owner4.getLivenessMode(), owner4);
    modeButton.setIcon(IconLoader.emptyIcon);
    b.addItem(modeButton, MenuBuilder.PRIORITY_NORMAL + 40);

    gcMenuItem = b.addAction(owner4.getResetGcAction(), MenuBuilder.PRIORITY_NORMAL + 40);
    gcMenuItem.setVisible(owner4.getReferenceType() != ObjectScope.LIVE);

    b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
  }
}
