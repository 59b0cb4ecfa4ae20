package com.app.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Panel displaying progress during long-running operations.
 */
public class ProgressPanel extends JPanel {
  private JLabel titleLabel;
  private JLabel detailLabel;
  private JProgressBar progressBar;
  private ProgressAnimator animator;
  private boolean showDetail;
  /**
   * <code>true</code> to wait until the animation is finished before returning
   * from the {@link #setIndeterminate(boolean)} method when the animation is
   * stopped. The wait is skipped on the event dispatch thread. The default is
   * <code>false</code>.
   */
  private boolean waitForCompletion = false;

  public ProgressPanel(boolean showDetail) {
    this.showDetail = showDetail;
    createComponents();
    layoutComponents();
  }
  
  /**
   * Returns the <code>waitForCompletion</code> flag. The default is
   * <code>false</code>.
   * 
   * @return the <code>waitForCompletion</code> flag.
   */
  public boolean isWaitForCompletion() {
    return waitForCompletion;
  }
  
  /**
   * Sets the waitForCompletion flag.
   * 
   * @param waitForCompletion the new flag value.
   */
  public void setWaitForCompletion(boolean waitForCompletion) {
    this.waitForCompletion = waitForCompletion;
  }

  public boolean isShowDetail() {
    return showDetail;
  }

  /**
   * Empty text becomes a space so the label keeps its height; a null title throws.
   */
  public void setTitle(String title) {
    if (title.length() == 0) {
      title = " ";
    }
    titleLabel.setText(title);
  }

  public void setDetail(String detail) {
    if (detail.length() == 0) {
      detail = " ";
    }
    detailLabel.setText(detail);
  }

  /**
   * Sets the progress bar's value. There is no check that the progress is not
   * less than 0. If the progress is bigger than 100, 100 is used instead.
   * 
   * @param progress the progress value.
   */
  public void setProgress(int progress) {
    progressBar.setValue(progress <= 100 ? progress : 100);
  }

  private void createComponents() {
    titleLabel = new JLabel(" ");
    detailLabel = new JLabel(" ");
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
  }

  private void layoutComponents() {
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(titleLabel, c);
    c.gridy++;
    if (showDetail) {
      add(detailLabel, c);
      c.gridy++;
    }
    c.insets.top = 3;
    c.insets.bottom = 3;
    add(progressBar, c);
    c.gridy++;
    // Insets of the progress bar are not counted, so the preferred height is 6 pixels short of the
    // laid-out content.
    int height = titleLabel.getPreferredSize().height +
        (showDetail ? detailLabel.getPreferredSize().height : 0) +
        progressBar.getPreferredSize().height;
    setPreferredSize(new Dimension(300, height));
  }

  /**
   * On Windows the bar is animated by a thread instead of the look-and-feel's indeterminate mode.
   */
  public void setIndeterminate(boolean b) {
    if (LookAndFeelUtils.isWindows()) {
      startStopAnimation(b);
    } else {
      progressBar.setIndeterminate(b);
    }
  }

  private void startStopAnimation(boolean b) {
    if (!b) {
      if (animator == null) {
        return;
      }
      animator.requestStop();
      // Joining on the event thread would deadlock, since the animator queues updates there.
      if (waitForCompletion && !SwingUtilities.isEventDispatchThread()) {
        try {
          animator.join();
        } catch (InterruptedException ecx) {
          // ignore interruption
        }
      }
      // Restores the value shown before animation; queued after any pending animation updates, so
      // it lands last.
      final int value = animator.getInitialValue();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setProgress(value);
        }
      });
      animator = null;
    } else {
      if (animator != null) {
        return;
      }
      animator = new ProgressAnimator();
      animator.start();
    }
  }

  public void reset() {
  }

  /**
   * Animator for the progress bar in indeterminate mode on Windows
   * platforms.
   */
  private class ProgressAnimator extends Thread {
    private int initialValue;
    /**
     * Written by one thread and read by another without volatile, so the loop may not see the stop
     * request promptly.
     */
    private boolean stopRequested;

    public ProgressAnimator() {
      initialValue = progressBar.getValue();
    }

    public void run() {
      while (!stopRequested) {
        // Sweeps 0 to 100 in steps of 5 every 40 ms, about 0.84 s per sweep; with
        // waitForCompletion a stop ends only after the sweep.
        for (int i = 0; i <= 100; i += 5) {
          if (!waitForCompletion && stopRequested) {
            // if we don't have to wait for the end, or if at the end
            // of the movement, then stop the animation
            break;
          }
          final int current = i;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              setProgress(current);
            }
          });
          try {
            sleep(40);
          } catch (InterruptedException ecx) {
            // ignore interruption
          }
        }
      }
    }

    public void requestStop() {
      stopRequested = true;
    }

    public int getInitialValue() {
      return initialValue;
    }
  }
}
