/*
 * Modal dialog that shows a ProgressPanel with a message and optional detail while work runs on
 * other threads. setVisible(true) resets the state and blocks the caller. When the window opens,
 * the task starts on a new thread, and if onComplete is given it starts at the same moment on a
 * WorkerThread, which hides the dialog when it returns. Cancel and abort hide the dialog early,
 * and hiding interrupts the worker; afterwards callers read isCancelled and isAborted.
 */
package com.app.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Displays progress using a {@link ProgressPanel}.
 */
@SuppressWarnings("serial")
public class ProgressDialog2 extends BaseDialog implements ActionListener
{
  private static final String IMAGE_DIR = "images";

  /**
   * Resolved relative to this class's package, from its images subfolder.
   */
  public static Icon HOURGLASS_ICON = new ImageIcon(ProgressDialog2.class.getResource(IMAGE_DIR + "/" + "hourglass.gif"));

  private static final int DEFAULT_WIDTH = 350;

  private String title;
  private boolean showDetail, cancelable;
  private Runnable task;
  private Runnable onComplete;
  private Thread worker;
  private ProgressPanel panel;
  private JButton cancelButton;
  private boolean cancelled, aborted;

  /**
   * Any owner that is not a BaseDialog goes to the CascadeFrame constructor, so it must be a
   * CascadeFrame or null, or the cast throws.
   */
  public static ProgressDialog2 create(Window owner, String title, boolean showDetail, String message, String detail, boolean cancelable,
      Runnable task, Runnable onComplete)
  {
    if (owner instanceof BaseDialog)
      return new ProgressDialog2((BaseDialog) owner, title, showDetail, message, detail, cancelable, task, onComplete);
    else
      return new ProgressDialog2((CascadeFrame) owner, title, showDetail, message, detail, cancelable, task, onComplete);
  }

  public ProgressDialog2(BaseDialog owner, String title, boolean showDetail, String message, String detail, boolean cancelable,
      Runnable task, Runnable onComplete)
  {
    super(owner);
    initialize(title, showDetail, message, detail, cancelable, task, onComplete);
  }

  public ProgressDialog2(CascadeFrame owner, String title, boolean showDetail, String message, String detail, boolean cancelable,
      Runnable task, Runnable onComplete)
  {
    super(owner);
    initialize(title, showDetail, message, detail, cancelable, task, onComplete);
  }

  private void initialize(String title, boolean showDetail, String message, String detail, boolean cancelable, Runnable task,
      Runnable onComplete)
  {
    this.title = title;
    this.showDetail = showDetail;
    this.cancelable = cancelable;
    this.task = task;
    this.onComplete = onComplete;
    createProgressPanel(message, detail);
    layoutComponents();
    addListeners();
  }

  /**
   * Flags and progress are reset before super.setVisible(true), because for this modal dialog that
   * call blocks until the dialog is hidden.
   */
  public void setVisible(boolean b)
  {
    if (b)
    {
      cancelled = false;
      aborted = false;
      panel.setProgress(0);
      panel.setIndeterminate(true);
    }
    else if (worker != null)
      worker.interrupt();

    super.setVisible(b);

    if (!b)
      panel.setIndeterminate(false);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == cancelButton)
    {
      cancelled = true;
      setVisible(false);
    }
  }

  /**
   * Sets both flags, so isCancelled is true after either Cancel or abort, and isAborted tells the
   * two apart.
   */
  public void abort()
  {
    aborted = true;
    cancelled = true;
    setVisible(false);
  }

  public void setMessage(final String message)
  {
    // Posted with invokeLater so the task's thread can report progress while the panel is only
    // touched on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        panel.setTitle(message);
      }
    });
  }

  public void setDetail(final String detail)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        panel.setDetail(detail);
      }
    });
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  public boolean isAborted()
  {
    return aborted;
  }

  protected int getPreferredWidth()
  {
    return DEFAULT_WIDTH;
  }

  protected int getPreferredHeight()
  {
    return -1;
  }

  public Runnable getTask()
  {
    return task;
  }

  private void createProgressPanel(String message, String detail)
  {
    panel = new ProgressPanel(showDetail);
    panel.setTitle(message);
    if (showDetail)
      panel.setDetail(detail);

    cancelButton = new JButton("Cancel");
    // When the dialog is not cancelable the button stays in the layout but hidden, and
    // GridBagLayout gives invisible components no space.
    cancelButton.setVisible(cancelable);
  }

  private void layoutComponents()
  {
    setModal(true);
    setTitle(title);
    setResizable(false);

    JComponent p = (JComponent) getContentPane();
    p.setLayout(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    GridBagConstraints constr = new GridBagConstraints();
    constr.anchor = GridBagConstraints.WEST;
    constr.gridy = 0;
    constr.gridx = 0;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    p.add(panel, constr);

    // Second row: the button sits right-aligned at its natural size with a 10-pixel gap above.
    // weighty is still 1 from the first row.
    ++constr.gridy;
    constr.anchor = GridBagConstraints.EAST;
    constr.fill = GridBagConstraints.NONE;
    constr.weightx = 0;
    constr.insets.top = 10;
    p.add(cancelButton, constr);

    setBounds(getCenteredBounds());
  }

  private void addListeners()
  {
    // Clicking the title bar's close box does nothing. The dialog hides only through Cancel,
    // abort, the worker, or a direct setVisible(false).
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    cancelButton.addActionListener(this);
    addWindowListener(new WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
      {
        // windowOpened fires when the window is first made visible, so the task does not start
        // before the dialog is on screen.
        new Thread(task).start();
        if (onComplete != null)
        {
          // worker is assigned only here. Without onComplete, nothing hides the dialog when work
          // finishes, and hiding has no thread to interrupt.
          worker = new WorkerThread();
          worker.start();
        }
      }
    });
  }

  /**
   * Runs onComplete, then hides the owning dialog, which lets the blocked setVisible(true) call
   * return.
   */
  private class WorkerThread extends Thread
  {
    final ProgressDialog2 owner = ProgressDialog2.this;

    public void run()
    {
      onComplete.run();
      owner.setVisible(false);
    }
  }

  public static void main(String[] args)
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (UnsupportedLookAndFeelException e)
    {
      e.printStackTrace();
    }

    // Demo: with no task and an onComplete that sleeps about 200 ms, the dialog appears, the
    // worker hides it, setVisible returns and the dialog is disposed.
    ProgressDialog2 d = new ProgressDialog2((CascadeFrame) null, "Test", false, "Executing action", "Copying file ...", false, null,
        new Runnable()
    {
          public void run()
          {
            try
            {
              Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
        });

    d.setVisible(true);

    d.dispose();
  }
}
