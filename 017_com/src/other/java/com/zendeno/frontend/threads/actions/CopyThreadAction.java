/*
 * Provides a Swing action that copies the selected thread's stack trace by delegating to
 * ThreadDumpView.copySelectedThread, and it takes its icon and keystroke from CopySupport.
 */
package com.zendeno.frontend.threads.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.views.threads.ThreadDumpView;
import com.zendeno.frontend.views.threads.CopySupport;

import java.awt.event.ActionEvent;

public class CopyThreadAction extends BaseAction
{
  private ThreadDumpView threadView;

//---------------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------------

  public CopyThreadAction(ThreadDumpView threadView)
  {

    // The action keeps only the view, so actionPerformed can pass the request straight to it.
    this.threadView = threadView;

    putValue(NAME, "Copy Selected Thread To Clipboard");
    putValue(SHORT_DESCRIPTION, "Copy the stack trace for the selected thread to the clipboard");
    putValue(SMALL_ICON, CopySupport.COPY_ICON);
    // It shares the copy keystroke and icon defined in CopySupport rather than defining its own.
    putValue(ACCELERATOR_KEY, CopySupport.COPY_KEY_STROKE);
  }

//---------------------------------------------------------------------------
// ActionListener interface
//---------------------------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {

    threadView.copySelectedThread(true);
  }
}
