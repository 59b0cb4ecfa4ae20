/*
 * Base for modal dialogs that let the user pick one method from a list. It fixes the title,
 * prompt, 600x400 size and help key. It returns false from isDisposeOnClose so that owners can
 * keep and reopen one instance. Once the buttons are created, it installs the renderer that each
 * subclass supplies.
 */
package com.zendeno.frontend.triggers.methods;

import com.app.ui.BaseDialog;
import com.app.ui.ListChooserDialog;

import javax.swing.ListCellRenderer;

public abstract class MethodSelectorBase<T> extends ListChooserDialog<T>
{
  private static final String EVENTS_HELP_ID = "zendeno.sessions.triggers.events";
  
  private static final int DIALOG_WIDTH  = 600;
  private static final int DIALOG_HEIGHT = 400;
  
  public MethodSelectorBase(BaseDialog ownerWindow) 
  {
    super(ownerWindow, null, "Select a method", "Select a method:", DIALOG_WIDTH, DIALOG_HEIGHT);
  }

  protected String getHelpKey() {
    return EVENTS_HELP_ID;
  }
  
  protected boolean isDisposeOnClose() {
    return false;
  }
  
  protected void createButtons() 
  {
    super.createButtons();
    getList().setCellRenderer(createCellRenderer());
  }

  protected abstract ListCellRenderer createCellRenderer();

}
