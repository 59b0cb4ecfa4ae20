package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A modal "please wait" dialog with a message, a progress bar and, if it may be cancelled, a
 * Cancel button. While it is shown, the work runs on a background thread: a worker that closes
 * the dialog itself when it is done, or a task after which the dialog closes by itself. Showing
 * it returns when it is closed.
 */
public class WaitDialog extends JDialog {

    private static final int WIDTH = 400;

    private final JLabel statusLabel = new JLabel();
    private final JLabel detailLabel = new JLabel();
    private final JLabel warningLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton cancelButton = new JButton("Cancel");
    private final Runnable worker;
    private final Runnable task;

    private volatile boolean cancelled;
    private volatile boolean open;
    private Runnable cancelAction;
    private Runnable finishAction;
    private boolean dismissible;

    /**
     * @param owner the window the dialog is centered on
     * @param title the title of the dialog
     * @param determinate whether the progress bar shows the progress set, else it runs on
     * @param message the status message
     * @param detail a line below the message, or null
     * @param cancellable whether the dialog has a Cancel button
     * @param worker run on a background thread while the dialog is shown; it closes the dialog
     * @param task run on a background thread while the dialog is shown; the dialog closes after it
     */
    public WaitDialog(Window owner, String title, boolean determinate, String message, String detail, boolean cancellable,
                      Runnable worker, Runnable task) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        this.worker = worker;
        this.task = task;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        statusLabel.setText(message);
        detailLabel.setText(detail);
        detailLabel.setVisible(detail != null);
        warningLabel.setForeground(Color.RED.darker());
        warningLabel.setVisible(false);
        progressBar.setIndeterminate(!determinate);
        cancelButton.setVisible(cancellable);
        cancelButton.addActionListener(e -> cancel());

        JPanel labels = new JPanel(new BorderLayout(0, SwingUtils.SMALL_GAP));
        labels.add(statusLabel, BorderLayout.NORTH);
        labels.add(detailLabel, BorderLayout.CENTER);
        labels.add(warningLabel, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(cancelButton);
        JPanel panel = new JPanel(new BorderLayout(0, SwingUtils.LARGE_GAP));
        panel.setBorder(BorderFactory.createEmptyBorder(SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP));
        panel.add(labels, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                startWork();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                if (dismissible || cancelButton.isVisible() && cancelButton.isEnabled()) {
                    cancel();
                }
            }
        });
        pack();
        setSize(Math.max(WIDTH, getWidth()), getHeight());
        setLocationRelativeTo(owner);
    }

    private void startWork() {
        if (worker != null) {
            new Thread(worker, "wait dialog worker").start();
        }
        if (task != null) {
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    SwingUtilities.invokeLater(this::close);
                }
            }, "wait dialog task").start();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        open = visible;
        super.setVisible(visible);
    }

    /**
     * Hides the dialog and runs the finish action.
     */
    public void close() {
        if (!open) {
            return;
        }
        setVisible(false);
        dispose();
        if (finishAction != null) {
            finishAction.run();
        }
    }

    public boolean isOpen() {
        return open;
    }

    // ---- cancel

    private void cancel() {
        cancelled = true;
        cancelButton.setEnabled(false);
        if (cancelAction != null) {
            cancelAction.run();
        }
        if (worker == null && task == null || dismissible) {
            close();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Run on the event thread when the user cancels; the work is expected to stop and close the
     * dialog.
     */
    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    public void setOnCancel(Runnable cancelAction) {
        setCancelAction(cancelAction);
    }

    public void setFinishAction(Runnable finishAction) {
        this.finishAction = finishAction;
    }

    public void setCancelable(boolean cancellable) {
        cancelButton.setVisible(cancellable);
    }

    public void setCancellable(boolean cancellable) {
        setCancelable(cancellable);
    }

    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    /**
     * A dismissible dialog closes when it is cancelled, without waiting for the work.
     */
    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    // ---- messages and progress

    public void setStatusMessage(String message) {
        SwingLafUtils.runOnEdt(() -> statusLabel.setText(message));
    }

    public void setStatusText(String message) {
        setStatusMessage(message);
    }

    public void setDetailMessage(String detail) {
        SwingLafUtils.runOnEdt(() -> {
            detailLabel.setText(detail);
            detailLabel.setVisible(detail != null && !detail.isEmpty());
        });
    }

    public void setDetailText(String detail) {
        setDetailMessage(detail);
    }

    public void setMessages(String status, String detail, String warning) {
        setStatusMessage(status);
        setDetailMessage(detail);
        SwingLafUtils.runOnEdt(() -> {
            warningLabel.setText(warning);
            warningLabel.setVisible(warning != null && !warning.isEmpty());
        });
    }

    /**
     * Shows the progress in percent.
     */
    public void setProgress(int percent) {
        SwingLafUtils.runOnEdt(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setValue(percent);
        });
    }

    public void setIndeterminate(boolean indeterminate) {
        SwingLafUtils.runOnEdt(() -> progressBar.setIndeterminate(indeterminate));
    }

    public void setProgressIndeterminate(boolean indeterminate) {
        setIndeterminate(indeterminate);
    }
}
