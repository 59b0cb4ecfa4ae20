package com.sylanex.widgets;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Modal progress dialog with an indeterminate progress bar.
 * The Runnable task is executed when the dialog is shown, and the dialog
 * hides itself once the task ends.
 */
public class ProgressDialog extends BaseDialog
{
  /** Used to initialize width of progress bar. */
    private static final int PREFERRED_WIDTH = 300;

  /** Task to be processed. */
  private Runnable task;

  /** Progress bar that allows to
   *  visualize progression of a process.
   */
  private JProgressBar progressBar;

  /** Main text displayed on the message dialog. */
  private JLabel messageLabel;

  /**
   * Builds dialog based on owner type.
   */
  public static ProgressDialog create(Window owner, Runnable task, String message, String title)
  {
    // Any owner that is not a BaseDialog is cast to BaseFrame, so a plain window, or a null
    // owner passed to the BaseFrame constructor, must be acceptable there.
    return owner instanceof BaseDialog ?
      new ProgressDialog((BaseDialog) owner, task, message, title) :
      new ProgressDialog((BaseFrame) owner, task, message, title);
  }

 /**
  * Progress dialog with a <tt>BaseFrame</tt> as a parent.
  * @param frame         Parent of the dialog.
  * @param action        Process to be processed.
  * @param initMessage   Message to be displayed while the process is procesed.
  * @param initTitle     Title of the progress dialog.
  */
  public ProgressDialog(BaseFrame frame, Runnable action, String initMessage, String initTitle)
  {
    super(frame);
    initDialog(action, initMessage, initTitle);
  }

 /**
  * Progress dialog with another <tt>BaseDialog</tt> as a parent.
  * @param dialog        Parent of the dialog.
  * @param action        Process to be processed.
  * @param initMessage   Message to be displayed while the process is procesed.
  * @param initTitle     Title of the progress dialog.
  */
  public ProgressDialog(BaseDialog dialog, Runnable action, String initMessage, String initTitle)
  {
    super(dialog);
    initDialog(action, initMessage, initTitle);
  }

  /**
   * Sets the progression message (the status).
   * @param message Status of the progression.
   */
  public void setMessage(String message)
  {
    messageLabel.setText(message);
  }

  /**
   * Sets the task that has to be processed.
   * @param action Task that has to be processed.
   */
  public void setTask(Runnable action)
  {
    task = action;
  }

  /**
   * If visible is <tt>true</tt> the dialog is placed and the progress bar set indeterminate
   * before it is shown. If visible is <tt>false</tt> the progress bar stops being
   * indeterminate and the dialog is hidden.
   * @param visible <tt>true</tt> if the dialog has to be displayed.
   */
  @Override
  public void setVisible(boolean visible)
  {
    if (visible)
    {
      // When the owner is hidden, the dialog is anchored to the active window so it still appears
      // in view.
      if (!getParentWindow().isVisible()) {
          setCustomOwner(BaseFrame.getActiveWindow());
      } else {
          setCustomOwner(null);
      }
        
      setBounds(computeBounds());
      
      // Sets the progress bar indeterminate.
      progressBar.setIndeterminate(true);
    }
    else
    {
      // Stops the indeterminate progress bar.
      progressBar.setIndeterminate(false);
    }    
        
    // Sets the component visible with respect to the parameter passed.
    super.setVisible(visible);
  }

  @Override
  protected int getDefaultWidth() { return PREFERRED_WIDTH; }

  /**
   * Negative height means at least 1 pixel, otherwise the preferred height.
   */
  @Override
  protected int getDefaultHeight() { return -1;  }

  /**
   * Initializes the dialog regarding the parameters passed.
   * @param action  Process to be done.
   * @param initMessage Message to be displayed while the process is procesed.
   * @param initTitle   Title of the progress dialog.
   */
  private void initDialog(Runnable action, String initMessage, String initTitle)
  {
    // Creates the dialog components.
    createComponents();

    // Layout the panel.
    layoutContent(initTitle);
    
    // Adds the listeners.
    installListeners();

    // Sets the message.
    setMessage(initMessage);

    // Stores the task.
    setTask(action);
  }

  /**
   * Creates the components displayed on the <tt>ProgressDialog</tt>.
   */
  private void createComponents()
  {
    // Create progress dialog's progress bar.
    progressBar = new JProgressBar();

    // Create progress dialog's message.
    messageLabel = new JLabel(" ");
  }

  /**
   * Layout the <tt>ProgressDialog</tt> content.
   * @param initTitle Title of the progress dialog.
   */
  private void layoutContent(String initTitle)
  {
    Container dialog = getContentPane();

    dialog.setLayout(new MigLayout("wrap", "[grow]","[][]"));
    dialog.add(messageLabel);
    dialog.add(progressBar, "growx");

    setTitle(initTitle);
    // Modal, so setVisible(true) blocks its caller until the task thread finishes and hides the
    // dialog.
    setModal(true);

    pack();
    // Bounds are computed again in setVisible, since the anchor window may have changed by then.
    setBounds(computeBounds());
  }

  /**
   * Adds the listeners to the <tt>ProgressDialog</tt>.
   */
  private void installListeners()
  {
    this.addComponentListener(new ComponentAdapter()
      {
        @Override
        public void componentShown(ComponentEvent e)
        {
          // Run the task on a thread separate from the Swing GUI (Event Dispatch Thread).
          final Thread thread = new Thread(task);
          thread.start();

          // Create thread which waits for the first one to end and then hides the dialog.
          new Thread(){
            @Override
            public void run()
            {
              try
              {
                // An interrupt stops the wait early and the dialog hides even though the task is
                // still running.
                thread.join();
              }
              catch (InterruptedException ex)
              {
              }

              // Hiding must run on the EDT; it also releases the modal setVisible call.
              SwingUtilities.invokeLater(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    ProgressDialog.this.setVisible(false);
                  }
                });

            }
          }.start();          
        }
      });
  }
}
