package com.zendeno.frontend.recordedobjects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.recordedobjects.actions.LivenessModeMenu;

import javax.swing.JMenuItem;

/**
 * Popup menu with allocation tree and hot spot actions, a liveness mode submenu and a GC reset
 * item.
 */
public class LivenessMenu extends AllObjectsColumnPopulator
{
  private LivenessModeMenu modeButton;

  private RecordedObjectsView owner4;

  public LivenessMenu(RecordedObjectsView p)
  {
    super(p, false);
    owner4 = p;

    initialize();
  }

  /**
   * Call this only after populateMenu has run, because both the mode button and the GC item are
   * created there.
   */
  public void onReferenceChanged(ObjectScope s)
  {
    modeButton.selectMode(s);
    // The GC reset item is hidden for live objects and shown for every other scope.
    gcMenuItem.setVisible(s != ObjectScope.LIVE);
  }

  private JMenuItem gcMenuItem;

  @Override
  protected void populateMenu(MenuBuilder b)
  {
    super.populateMenu(b);

    b.addItem(owner4.getAllocationTreeAction(), MenuBuilder.GROUP_VIEW);
    b.addItem(owner4.getAllocationHotSpotsAction(), MenuBuilder.GROUP_VIEW);

    // The submenu starts on the view's current liveness mode.
    modeButton = new LivenessModeMenu(owner4.getLivenessMode(), owner4);
    modeButton.setIcon(IconLoader.emptyIcon);
    b.addItem(modeButton, MenuBuilder.GROUP_ACTIONS);

    gcMenuItem = b.addItem(owner4.getResetGcAction(), MenuBuilder.GROUP_ACTIONS);
    gcMenuItem.setVisible(owner4.getReferenceType() != ObjectScope.LIVE);

    b.endGroup(MenuBuilder.GROUP_ACTIONS);
  }
}
