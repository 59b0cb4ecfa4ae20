/*
 * Shows a modal dialog with a message over an indeterminate progress bar while a Runnable runs on
 * its own thread. When the dialog becomes visible, a component listener starts the task. A second
 * thread waits for the task to end, then hides the dialog on the Swing thread. Because the dialog
 * is modal, the caller's setVisible(true) returns only after the task has ended. The task and
 * message can be replaced before each showing.
 */
package com.app.ui;

import com.app.core.PlatformInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends BaseDialog
{
   private static final int MAX_BAR_VALUE = 200;

   private Runnable task;

   private JProgressBar progressBar;
   private JLabel messageLabel;

   public static ProgressDialog createFor(Window parent, Runnable task, String message, String title)
   {
      // Any parent that is not a BaseDialog must be a CascadeFrame, or the cast fails.
      if (parent instanceof BaseDialog)
      {
         return new ProgressDialog((BaseDialog) parent, task, message, title);
      }
      else
      {
         return new ProgressDialog((CascadeFrame) parent, task, message, title);
      }
   }

   public ProgressDialog(CascadeFrame parent, Runnable task, String message, String title)
   {
      super(parent);
      init(task, message, title);
   }

   public ProgressDialog(BaseDialog parent, Runnable task, String message, String title)
   {
      super(parent);
      init(task, message, title);
   }

   public void setMessage(String message)
   {
      messageLabel.setText(message);
   }

   public void setTask(Runnable task)
   {
      this.task = task;
   }

   @Override
   public void setVisible(boolean visible)
   {
      if (visible)
      {
         // Indeterminate only while shown, so the bar's animation stops when the dialog is hidden.
         progressBar.setIndeterminate(true);
      }
      else
      {
         progressBar.setIndeterminate(false);
      }
      super.setVisible(visible);
   }

   @Override
   protected int getPreferredWidth()
   {
      // The bar constant doubles as the preferred width of 200.
      return MAX_BAR_VALUE;
   }

   @Override
   protected int getPreferredHeight()
   {
      return -1;
   }

   private void init(Runnable task, String message, String title)
   {
      // Components must exist before the layout adds them and before setMessage writes to the
      // label.
      createComponents();
      layoutComponents(title);
      addListeners();

      setMessage(message);
      setTask(task);
   }

   private void createComponents()
   {
      progressBar = new JProgressBar();
      // A single space rather than empty text gives the label a line of height when pack() runs
      // before any message is set.
      messageLabel = new JLabel(" ");
   }

   private void layoutComponents(String title)
   {
      JPanel contentPane = (JPanel) getContentPane();
      // Aqua gets a bottom margin of 11 pixels instead of 5.
      int bottomMargin = PlatformInfo.isAquaLookAndFeel() ? 11 : 5;
      contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, bottomMargin, 5));
      contentPane.setLayout(new GridBagLayout());

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      // RELATIVE rows stack the label above the bar in one column; only the bar stretches across
      // the width.
      constraints.gridy = GridBagConstraints.RELATIVE;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      contentPane.add(messageLabel, constraints);
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      contentPane.add(progressBar, constraints);

      setTitle(title);
      setModal(true);
      pack();
      setBounds(getCenteredBounds());
   }

   private void addListeners()
   {
      addComponentListener(new ComponentAdapter()
      {
         public void componentShown(ComponentEvent e)
         {
            // Runs whatever task is set at the moment of showing, and runs it again on every
            // showing. A null task gives a thread that does nothing, so the dialog closes at once.
            final Thread thread = new Thread(ProgressDialog.this.task);
            thread.start();
            new Thread()
            {
               @Override
               public void run()
               {
                  try
                  {
                     // An interrupted wait is ignored, and the dialog is hidden anyway, even if
                     // the task is still running.
                     thread.join();
                  }
                  catch (InterruptedException e)
                  {
                     // ignore
                  }
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        setVisible(false);
                     }
                  });
               }
            }.start();
         }
      });
   }
}
