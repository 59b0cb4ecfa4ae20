/*
 * A toolbar action that toggles a view between frozen and unfrozen, swapping its name, toolbar
 * text, icons and tooltip to offer the opposite step. It starts unfrozen and disabled. Unfreezing
 * reloads the main window's view controller and notifies the frame context, while freezing only
 * changes the state; each switch refreshes the view controller. While frozen, adjustRowIndex
 * passes -1 instead of the given row index.
 */
package com.zendeno.frontend.views.toolbar.freeze;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.SessionView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class FreezeAction extends ToolbarAction
{
  public static final Icon UNFREEZE_ICON = FrontendUtil.loadImage("unfreeze_16.png");
  public static final Icon FREEZE_ICON = FrontendUtil.loadImage("freeze_16.png");

  private static final Icon UNFREEZE_LARGE_ICON = FrontendUtil.loadImage("unfreeze_24.png");
  private static final Icon FREEZE_LARGE_ICON = FrontendUtil.loadImage("freeze_24.png");

  private SessionView<MainWindow> view;
  private boolean frozen;

  public FreezeAction(SessionView<MainWindow> view)
  {
    this.view = view;
    // view is assigned first because showFreezeAction refreshes through it.
    showFreezeAction();
    setEnabled(false);
  }

  public boolean isFrozen()
  {
    return frozen;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (frozen)
    {
      // Unfreezing resets the state before the reload, so frozen is false while the views reload.
      showFreezeAction();
      view.getMainWindow().getViewController().reload(1);
      view.getMainWindow().getFrameContext().notifyChanged();
    }
    else
    {
      showUnfreezeAction();
    }
  }

  public void showFreezeAction()
  {
    // The state offered is freezing, so the view is now unfrozen.
    frozen = false;
    
    putValue(AbstractAction.NAME, FrontendMessages.getMessage("freeze.view.action") );
    this.setToolbarText(FrontendMessages.getMessage("freeze.view.toolbar"));
    putValue(AbstractAction.SMALL_ICON, FREEZE_ICON);
    putValue("largeIcon", FREEZE_LARGE_ICON);
    putValue(AbstractAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("freeze.view.description"));

    this.refreshView();
  }
  
  public void showUnfreezeAction()
  {
    frozen = true;
    
    putValue(AbstractAction.NAME, FrontendMessages.getMessage("unfreeze.view.action"));
    this.setToolbarText(FrontendMessages.getMessage("unfreeze.view.toolbar"));
    putValue(AbstractAction.SMALL_ICON,  UNFREEZE_ICON);
    putValue("largeIcon",  UNFREEZE_LARGE_ICON);
    putValue(AbstractAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("unfreeze.view.description"));

    this.refreshView();
  }

  private void refreshView()
  { 
    view.getMainWindow().getViewController().refresh();
  }

  // while frozen, no row index is passed on
  public int adjustRowIndex(int rowIndex)
  {
    // For example 5 becomes -1 while frozen and stays 5 otherwise.
    return frozen ? -1 : rowIndex;
  }
}
