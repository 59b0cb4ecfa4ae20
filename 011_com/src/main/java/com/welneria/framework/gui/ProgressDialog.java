/*
 * A modal progress dialog. Once its window opens, it runs an optional start action on a plain
 * thread and the work action on a worker thread. It hides itself when the work action ends,
 * whether that action returns or throws. Cancel hides it early, which interrupts the worker; in
 * skip mode the same button runs only the skip callback. Secondary event loops registered through
 * ModalSupport are kept newest first, so finish can exit them all, and updateStatus reveals an
 * extra status panel and resizes the dialog.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

public class ProgressDialog extends BaseDialog implements ModalSupport.ModalListener, ActionListener
{
   private String title;
   private boolean showDetails;
   private boolean cancelVisible;

   private Runnable startAction;
   private Runnable workAction;
   private Thread worker;

   private Runnable onSuccess;
   private Runnable onSkip;
   private Runnable onCancel;

   private ProgressPanel progressPanel;
   private StatusPanel statusPanel;
   private JButton cancelButton;
   private boolean finished;
   private boolean cancelled;
   private boolean showProgress = true;
   private boolean skipMode;
   private boolean disposeOnClose;

   /**
    * Loops pushed through ModalSupport while this dialog is registered; the list is cleared on
    * every show and every hide.
    */
   private Deque<SecondaryLoop> loops = new ArrayDeque<>();

   public ProgressDialog(Window owner, String title, boolean showDetails, String mainPanelTitle, String statusPanelTitle,
         boolean cancelVisible, Runnable startAction, Runnable workAction)
   {
      super(owner);
      configure(title, showDetails, mainPanelTitle, statusPanelTitle, cancelVisible, startAction, workAction);
   }

   private void configure(String title, boolean showDetails, String mainPanelTitle, String statusPanelTitle, boolean cancelVisible,
         Runnable startAction, Runnable workAction)
   {
      this.title = title;
      this.showDetails = showDetails;
      this.cancelVisible = cancelVisible;
      this.startAction = startAction;
      this.workAction = workAction;

      initPanels(mainPanelTitle, statusPanelTitle);
      layoutComponents();
      addListeners();
   }

   @Override
   public void pushLoop(SecondaryLoop loop)
   {
      // The newest loop goes to the front, so finish exits them from the innermost outwards.
      loops.addFirst(loop);
   }

   @Override
   public void popLoop(SecondaryLoop loop)
   {
      loops.removeFirstOccurrence(loop);
   }

   @Override
   public void setVisible(boolean b)
   {
      loops.clear();

      if (b)
      {
         // Showing resets finished and cancelled and restarts progress at 0. It also hides any
         // status panel left from an earlier run before the dialog appears.
         ModalSupport.register((ModalSupport.ModalListener) this);

         finished = false;
         cancelled = false;
         progressPanel.setProgressValue(0);
         // showProgress decides whether the bar starts indeterminate.
         progressPanel.setIndeterminate(showProgress);

         if (statusPanel.isVisible())
         {
            statusPanel.setVisible(false);
            updateBounds();
         }
      }
      else
      {
         // Hiding interrupts the worker, so a work action that reacts to interruption stops
         // whenever the dialog closes.
         if (worker != null)
            worker.interrupt();
      }

      // The dialog is modal, so showing blocks here until it is hidden; the cleanup below runs
      // only for a hide call.
      super.setVisible(b);

      if (!b)
      {
         ModalSupport.unregister(this);
         progressPanel.setIndeterminate(false);

         if (disposeOnClose)
            dispose();
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == cancelButton)
      {
         // In skip mode only onSkip runs and the dialog stays open. Otherwise onCancel runs first,
         // then cancel hides the dialog, and onSuccess is queued on the event thread afterwards,
         // so onSuccess runs on cancel too.
         if (skipMode)
         {
            if (onSkip != null)
               onSkip.run();
         }
         else
         {
            if (onCancel != null)
               onCancel.run();

            cancel();

            if (onSuccess != null)
               SwingUtilities.invokeLater(onSuccess);
         }
      }
   }

   public void setOnSuccess(Runnable onSuccess)
   {
      this.onSuccess = onSuccess;
   }

   public void setOnCancel(Runnable onCancel)
   {
      this.onCancel = onCancel;
   }

   public void setOnSkip(Runnable onSkip)
   {
      this.onSkip = onSkip;
   }

   public void setShowProgress(boolean showProgress)
   {
      this.showProgress = showProgress;
   }

   public void setStartAction(Runnable startAction)
   {
      this.startAction = startAction;
   }

   public void setWorkAction(Runnable workAction)
   {
      this.workAction = workAction;
   }

   public void cancel()
   {
      cancelled = true;
      finish();
   }

   public void finish()
   {
      // finished is set before the loops are exited and the dialog is hidden, so code resumed from
      // those loops already sees it.
      finished = true;

      for (SecondaryLoop loop : loops)
         loop.exit();

      if (!loops.isEmpty())
         Thread.currentThread().interrupt();

      setVisible(false);
   }

   public void setMessage(String message)
   {
      progressPanel.setStatusText(message);
   }

   public void setDetails(String details)
   {
      progressPanel.setDetailText(details);
   }

   public void setNote(String note)
   {
      progressPanel.setWarningText(note);
   }

   public void setProgress(int progress)
   {
      progressPanel.setProgressValue(progress);
   }

   public void updateStatus(String key, String value, String message)
   {
      // Status changes are queued on the event thread, so the worker can call this. The panel is
      // shown and the bounds recomputed only the first time after each show.
      EventQueue.invokeLater(() ->
      {
         statusPanel.setKey(key);
         statusPanel.setValue(value);
         statusPanel.setMessage(message);

         if (!statusPanel.isVisible())
         {
            statusPanel.setVisible(true);
            updateBounds();
         }
      });
   }

   public void setIndeterminate(boolean b)
   {
      progressPanel.setIndeterminate(b);
   }

   private void adjustSize()
   {
      // On Linux the bounds are recomputed. Elsewhere the preferred size is used, but the width
      // never shrinks: a current width of 420 with a preferred size of 300x120 gives 420x120.
      if (Util.isLinux())
      {
         updateBounds();
      }
      else
      {
         Dimension size = getSize();
         Dimension d = getPreferredDimension();
         d.width = Math.max(d.width, size.width);
         setSize(d);
      }
   }

   public boolean isFinished()
   {
      return finished;
   }

   public boolean isCancelled()
   {
      return cancelled;
   }

   @Override
   protected int getDefaultWidth()
   {
      return -1;
   }

   @Override
   protected int getDefaultHeight()
   {
      return -1;
   }

   public Runnable getStartAction()
   {
      return startAction;
   }

   private void initPanels(String mainPanelTitle, String statusPanelTitle)
   {
      progressPanel = new ProgressPanel(showDetails);
      progressPanel.setStatusText(mainPanelTitle);

      if (showDetails)
         progressPanel.setDetailText(statusPanelTitle);

      statusPanel = new StatusPanel(false, 10);
      statusPanel.setVisible(false);

      cancelButton = new JButton(Messages.getString("cancel.action"));
      cancelButton.setVisible(cancelVisible);
   }

   private void layoutComponents()
   {
      setModal(true);
      setTitle(title);
      setResizable(false);

      JComponent content = (JComponent) getContentPane();
      // hidemode 3 makes the hidden status panel and cancel button take no space; wrap puts each
      // component on its own row in one growing column.
      content.setLayout(new MigLayout("insets 10, wrap, hidemode 3", "[grow]"));
      content.add(progressPanel, "grow");
      content.add(statusPanel, "grow, w 800");  //NON-NLS
      content.add(cancelButton, "alignx 100%");

      updateBounds();
   }

   private void updateBounds()
   {
      setBounds(computeBounds());
   }

   private void addListeners()
   {
      // The window's close button does nothing. The dialog closes only through cancel, finish,
      // setVisible(false) or the end of the work action.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      cancelButton.addActionListener(this);

      // Each change in the progress panel queues a size adjustment, so longer text can widen the
      // dialog.
      progressPanel.setChangeListener(e -> SwingUtilities.invokeLater(this::adjustSize));

      addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowOpened(WindowEvent e)
         {
            // The threads start from the window-opened event, because setVisible blocks, so the
            // work begins once the dialog is on screen.
            if (startAction != null)
               new Thread(startAction).start();

            if (workAction != null)
            {
               worker = new ActionThread();
               worker.start();
            }
         }
      });
   }

   private class ActionThread extends Thread
   {
      @Override
      public void run()
      {
         try
         {
            workAction.run();
         }
         finally
         {
            // Hiding is queued on the event thread and happens even if workAction throws.
            SwingUtilities.invokeLater(() -> setVisible(false));
         }
      }
   }

   public void setSkipMode(boolean b)
   {
      // The comparison reads skipMode on the calling thread. The new value and the button label
      // are applied later on the event thread.
      if (b != skipMode)
      {
         Runnable action = () ->
         {
            skipMode = b;
            cancelButton.setText(b ? Messages.getString("skip.action") : Messages.getString("cancel.action"));
         };

         SwingUtilities.invokeLater(action);
      }
   }

   public void disableCancel()
   {
      try
      {
         // Blocks until the event thread has disabled the button. invokeAndWait throws an Error
         // when called on the event thread itself, so this is meant for other threads.
         SwingUtilities.invokeAndWait(() -> cancelButton.setEnabled(false));
      }
      catch (InterruptedException | InvocationTargetException e)
      {
         e.printStackTrace();
      }
   }

   public void setDisposeOnClose(boolean disposeOnClose)
   {
      this.disposeOnClose = disposeOnClose;
   }

   public String getNote()
   {
      return progressPanel.getWarningText();
   }

   /**
    * Clears only finished; cancelled keeps its value until the next show.
    */
   public void reset()
   {
      finished = false;
   }

   /**
    * Demo that shows a dialog with a cancel button whose work action sleeps five seconds.
    * setVisible blocks until the worker ends or cancel is pressed, and then the dialog is
    * disposed.
    */
   public static void main(String args[])
   {
      try
      {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (ClassNotFoundException | UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException e)
      {
         e.printStackTrace();
      }

      ProgressDialog dialog = new ProgressDialog(null, "Test", false, "Executing action", "Copying file ...", true, null, () ->
      {
         try
         {
            Thread.sleep(5000);
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
      });

      dialog.setVisible(true);
      dialog.dispose();
   }
}
