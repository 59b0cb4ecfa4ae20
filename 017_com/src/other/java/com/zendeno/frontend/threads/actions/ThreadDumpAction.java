/*
 * Provides a Swing action that asks for a new thread dump. It first marks the view as having
 * requested a dump, then passes the view to its controller's takeThreadDump. The action starts
 * disabled, so it can only run once it has been enabled from outside this class.
 */
package com.zendeno.frontend.threads.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.threads.ThreadDumpView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ThreadDumpAction extends BaseAction
{
  /**
   * The icons and keystroke are static, so they are loaded once for the class and shared by every
   * instance.
   */
  private static final Icon smallIcon = FrontendApplication.loadIcon("thread_dump_16.png");
  private static final Icon largeIcon = FrontendApplication.loadIcon("thread_dump_24.png");
  /**
   * Bound to Ctrl+Alt+T and public, so other code can reuse the same keystroke.
   */
  public static final KeyStroke ACCELERATOR_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);

  private ThreadDumpView threadView;

//---------------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------------

  public ThreadDumpAction(ThreadDumpView threadView)
  {

    this.threadView = threadView;

    putValue(Action.NAME, "Take Thread Dump");
    putValue(Action.SHORT_DESCRIPTION, "Take a new thread dump");
    putValue(Action.SMALL_ICON, smallIcon);
    // "largeIcon" and "toolbarText" are custom keys rather than standard Action keys; the toolbar
    // text is given as two separate words.
    putValue("largeIcon", largeIcon);
    putValue(Action.ACCELERATOR_KEY, ACCELERATOR_KEY);
    putValue("toolbarText", new String[] {"Thread", "Dump"});
    // The action stays disabled until other code calls setEnabled(true).
    setEnabled(false);
  }

//---------------------------------------------------------------------------
// ActionListener interface
//---------------------------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {

    // The requested flag is set before the controller is called, so it is already in place when
    // the dump is taken.
    threadView.setDumpRequested(true);
    threadView.getController().takeThreadDump(threadView);
  }
}
