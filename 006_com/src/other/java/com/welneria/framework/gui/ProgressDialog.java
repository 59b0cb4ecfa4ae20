/*
 * Modal dialog that shows a ProgressPanel and an optional Cancel button while work runs. create
 * picks the constructor that matches the owner's type, and each constructor calls init, which
 * stores the settings, builds the panel and button, lays them out and wires listeners, in that
 * order. Showing the dialog resets the finished and cancelled flags and the bar; hiding it
 * interrupts worker, stops the indeterminate bar and can dispose the dialog. Text and progress
 * setters post small Runnables with invokeLater, so worker threads can call them and the change
 * happens on the event dispatch thread. complete and abort end the dialog with cancelled false or
 * true.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class ProgressDialog extends AppDialog implements ActionListener {
    
    private String title;
    private boolean withDetails;
    private boolean cancelVisible;

    /**
     * Stored from the connect action argument; getTask and setTask read and replace it.
     */
    Runnable task;
    
    /**
     * Stored from the canceller argument; setCancelAction replaces it.
     */
    Runnable cancelAction;

    /**
     * Interrupted when the dialog is hidden.
     */
    Thread worker;
    private Runnable onFinished;
    private Runnable onCancelWhileWorking;
    ProgressPanel progressPanel;
    JButton cancelButton;

    private boolean finished;
    private boolean cancelled;
    /**
     * Decides whether the bar is indeterminate on the next show; set through updateModalStack.
     */
    private boolean showProgress = true;
    /**
     * Decides what Cancel does; setWorking queues changes to it instead of writing it directly.
     */
    boolean working;
    private boolean disposeOnHide;
    
    public static ProgressDialog create(final Window owner,
            final String title, final boolean usingDetails, final String initialMessage,
            final String initialDetails, final boolean canCancel,
            final Runnable connectAction, final Runnable canceller) {
        // Any owner that is neither an AppDialog nor an AppFrame is cast to Frame, so another
        // Window type throws ClassCastException, while null reaches the Frame constructor.
        if (owner instanceof AppDialog) {
            return new ProgressDialog((AppDialog) owner, title, usingDetails,
                    initialMessage, initialDetails, canCancel, connectAction,
                    canceller);
        } else if (owner instanceof AppFrame) {
            return new ProgressDialog((AppFrame) owner, title, usingDetails,
                    initialMessage, initialDetails, canCancel, connectAction,
                    canceller);
        } else {
            return new ProgressDialog((Frame) owner, title, usingDetails,
                    initialMessage, initialDetails, canCancel, connectAction,
                    canceller);
        }
    }
    
    public ProgressDialog(final AppDialog owner, final String title, final boolean usingDetails,
            final String initialMessage, final String initialDetails, final boolean canCancel,
            final Runnable connectAction, final Runnable canceller) {
        super(owner);
        init(title, usingDetails, initialMessage, initialDetails, canCancel,
                connectAction, canceller);
    }
    
    public ProgressDialog(final AppFrame owner, final String title, final boolean usingDetails,
            final String initialMessage, final String initialDetails, final boolean canCancel,
            final Runnable connectAction, final Runnable canceller) {
        super(owner);
        init(title, usingDetails, initialMessage, initialDetails, canCancel,
                connectAction, canceller);
    }
    
    public ProgressDialog(final Frame owner, final String title, final boolean usingDetails,
            final String initialMessage, final String initialDetails, final boolean canCancel,
            final Runnable connectAction, final Runnable canceller) {
        super(owner);
        init(title, usingDetails, initialMessage, initialDetails, canCancel,
                connectAction, canceller);
    }
    
    private void init(final String title, final boolean usingDetails,
            final String initialMessage, final String initialDetails, final boolean canCancel,
            final Runnable connectAction, final Runnable canceller) {
        // Fields are set first because createProgress reads withDetails and cancelVisible and
        // initDialog reads title; addListeners comes last because it needs the button and the
        // panel.
        this.title = title;
        this.withDetails = usingDetails;
        this.cancelVisible = canCancel;
        task = connectAction;
        cancelAction = canceller;
        createProgress(initialMessage, initialDetails);
        initDialog();
        addListeners();
    }
    
    public void setVisible(final boolean visible) {
        if (visible) {
            finished = false;
            cancelled = false;
            progressPanel.setProgress(0);
            // The bar is indeterminate only when showProgress is true, and progress restarts at 0
            // each time the dialog opens.
            progressPanel.setIndeterminate(showProgress);
        } else if (visible == false) {
            if (worker != null) {
                worker.interrupt();
            }
        }
        // initDialog makes the dialog modal, so showing it blocks here until something hides it;
        // the nested setVisible(false) call performs the cleanup below.
        super.setVisible(visible);
        if (!visible) {
            progressPanel.setIndeterminate(false);
            if (disposeOnHide) {
                dispose();
            } 
        }
    }
    
    public void actionPerformed(final ActionEvent e) {
        // Only events from the Cancel button are handled.
        if (e.getSource() == cancelButton) {
            // While working, Cancel only runs onCancelWhileWorking and leaves the dialog open;
            // otherwise it runs onCancel, marks the dialog finished without setting cancelled,
            // hides it, and queues onFinished.
            if (working) {
                if (onCancelWhileWorking != null) {
                    onCancelWhileWorking.run();
                }
            } else {
                if (onCancel != null) {
                    onCancel.run();
                }
                finished = true;
                setVisible(false);
                if (onFinished != null) {
                    // Queued rather than run directly, so it runs after the current event has been
                    // handled.
                    SwingUtilities.invokeLater(onFinished);
                }
            }
        }
    }
    
    public void setOnFinished(final Runnable onFinished) {
        this.onFinished = onFinished;
    }
    
    private Runnable onCancel;
    public void setOnCancel(final Runnable onCancel) {
        this.onCancel = onCancel;
    }
    
    public void setOnCancelWhileWorking(final Runnable onCancelWhileWorking) {
        this.onCancelWhileWorking = onCancelWhileWorking;
    }
    
    /**
     * This only sets showProgress, which takes effect at the next setVisible(true).
     */
    public void updateModalStack(final boolean value) {
        this.showProgress = value;
    }
    
    public void setTask(final Runnable task) {
        this.task = task;
    }
    
    public void setCancelAction(final Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }
    
    /**
     * Unlike complete, this also marks the dialog cancelled; both hide it, which interrupts any
     * worker.
     */
    public void abort() {
        cancelled = true;
        finished = true;
        setVisible(false);
    }
    
    public void complete() {
        finished = true;
        setVisible(false);
    }
    
    public void setMessage(final String message) {
        SwingUtilities.invokeLater(new SetMessageTask(this, message));
    }
    
    public void setDetails(final String details) {
        SwingUtilities.invokeLater(new SetDetailsTask(this, details));
    }
    
    public void setStatus(final String status) {
        SwingUtilities.invokeLater(new SetStatusTask(this, status));
    }
    
    public void setProgress(final int pct) {
        // Posts the percentage to the event dispatch thread inside an IndexApplyTask.
        SwingUtilities.invokeLater(new IndexApplyTask(this, pct));
    }
    
    public void setBarVisible(final boolean visible) {
        // Posted the same way, inside a BooleanApplyTask.
        SwingUtilities.invokeLater(new BooleanApplyTask(this, visible));
    }
    
    /**
     * Recalculates the preferred size and applies it.
     */
    final void layoutAndSize() {
        final Dimension oldSize = getSize();
        // Only the width is protected: an old width of 400 with a computed 320 stays 400, and a
        // computed 450 grows to 450; the height always follows the computed size.
        final Dimension newSize = computeDimension();
        // Don't let the progress dialog shrink.
        newSize.width = Math.max(newSize.width, oldSize.width);
        setSize(newSize);
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    protected int getContentWidth() {
        return -1;
    }
    
    protected int getContentHeight() {
        return -1;
    }
    
    public Runnable getTask() {
        return task;
    }
    
    private void createProgress(final String initialMessage,
            final String initialDetails) {
        progressPanel = new ProgressPanel(withDetails);
        progressPanel.setPrimaryText(initialMessage);
        // Secondary text is set only when the panel was built with details.
        if (withDetails) {
            progressPanel.setSecondaryText(initialDetails);
        }
        cancelButton = new JButton("Cancel");
        // The button is always created and laid out; canCancel only controls whether it shows.
        cancelButton.setVisible(cancelVisible);
    }
    
    private void initDialog() {
        setModal(true);
        setTitle(title);
        setResizable(false);
        
        JComponent p = (JComponent) getContentPane();
        p.setLayout(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // The panel takes all extra space in row 0; the button below keeps its preferred size,
        // right-aligned with a 10-pixel gap above it.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        p.add(progressPanel, gbc);
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 10;
        p.add(cancelButton, gbc);
        setBounds(computeBounds());
    }
    
    private void addListeners() {
        // The window's close control does nothing by itself; the dialog is hidden through
        // setVisible(false), as Cancel, complete and abort do.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        cancelButton.addActionListener(this);
        progressPanel.setChangeListener(new RefreshOnChangeListener(this));
        addWindowListener(new OpenedWindowListener(this));
    }
    
    public void setWorking(final boolean b) {
        // Nothing is queued when the value already matches working; otherwise a
        // SkipCancelStateTask carries the new value to the event dispatch thread.
        if (b != working) {
            SwingUtilities.invokeLater(new SkipCancelStateTask(this, b));
        }
    }

    /**
     * Flag to enable communicating the desire to dispose this dialog
     * when it's hidden.
     * @param disposeOnHide Whether or not to dispose this dialog when it's hidden.
     */
    public void setDisposeOnHide(final boolean disposeOnHide) {
        this.disposeOnHide = disposeOnHide;
    }

    /**
     * Demo entry point: it tries the system look and feel, printing and ignoring any failure, then
     * shows a dialog without owner, details, Cancel button or task.
     */
    public static void main(final String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        // Casting null to AppFrame selects that constructor.
        final ProgressDialog dialog = new ProgressDialog((AppFrame) null, "Test",
                false, "Executing action", "Copying file ...", false, null, new NoOpTask());
        // Because the dialog is modal, this blocks until it is hidden; dispose then releases its
        // resources.
        dialog.setVisible(true);
        dialog.dispose();
    }
}
