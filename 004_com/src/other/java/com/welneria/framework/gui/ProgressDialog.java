package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Dimension;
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
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Cancelable dialog that does work in background.
 */
public class ProgressDialog extends StackedDialog implements GuiUtils.SecondaryLoopListener,
		ActionListener {
	private String title;
	private boolean showProgress;
	private boolean showCancelButton;
	private Runnable startAction;
	private Runnable workAction;
	private Thread workerThread;
	private Runnable completionAction;
	private Runnable skipAction;
	private Runnable cancelAction;
	
	private ProgressPanel progressPanel;
	private JButton cancelButton;
	private boolean cancelled;
	private boolean completed;
	private boolean indeterminate = true;
	private boolean skipMode;
	
	/** Whether to dispose the dialog when it is hidden. */
	private boolean disposeOnHide;

	/**
	 * Nested secondary loops entered while shown; newest first, so cancel exits the innermost loop
	 * first.
	 */
	private Deque<SecondaryLoop> modalLoops = new ArrayDeque<>();

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param title
	 * @param showProgress - If true, include progress bar
	 * @param message - Primary text of progress display.
	 * @param subMessage - Secondary text of progress display.
	 * @param showCancelButton - If true, show the cancel button.
	 * @param startAction - Optional Runnable started on a new thread when the dialog opens.
	 * @param workAction - Optional background work, run on a worker thread when the dialog opens.
	 */
	public ProgressDialog(Window owner, String title, boolean showProgress, 
            String message, String subMessage, boolean showCancelButton,
			Runnable startAction, Runnable workAction) {
		super(owner);
		initialize(title, showProgress, message, subMessage, showCancelButton,
				startAction, workAction);
	}
	
	private void initialize(String title, boolean showProgress, 
            String message, String subMessage, boolean showCancelButton,
			Runnable startAction, Runnable workAction) {
		this.title = title;
		this.showProgress = showProgress;
		this.showCancelButton = showCancelButton;
		this.startAction = startAction;
		this.workAction = workAction;
		
		createComponents(message, subMessage);
		layoutDialog();
		attachListeners();
	}
	
	@Override
	public void onSecondaryLoopEnter(SecondaryLoop loop) {
		modalLoops.addFirst(loop);
	}

	@Override
	public void onSecondaryLoopExit(SecondaryLoop loop) {
		modalLoops.removeFirstOccurrence(loop);
	}

	@Override
	public void setVisible(boolean show) {
		// Loops recorded from an earlier showing are discarded before each show or hide.
		modalLoops.clear();
		
		if (show) {
			// Listener registration and state reset must happen before super.setVisible, which
			// blocks for this modal dialog.
			GuiUtils.addSecondaryLoopListener((GuiUtils.SecondaryLoopListener) this);
			cancelled = false;
			completed = false;
			progressPanel.setProgress(0);
			progressPanel.setIndeterminate(indeterminate);
		}
		else {
			if (workerThread != null) {
				// Hiding interrupts the worker so the work action can notice cancellation.
				workerThread.interrupt();
		    }
		}
		
		// When showing, this returns only after the dialog is hidden again.
		super.setVisible(show);
		
		if (!show) {
			GuiUtils.removeSecondaryLoopListener(this);
			progressPanel.setIndeterminate(false);
			
			if (disposeOnHide) {
				dispose();
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == cancelButton) {
			// In skip mode the button only runs skipAction; the dialog stays open and
			// completionAction is not queued.
			if (skipMode) {
				if (skipAction != null) {
					skipAction.run();
				}
			}
			else {
				if (cancelAction != null) {
					cancelAction.run();
				}
				
	            cancel();
	            
	            if (completionAction != null) {
	            	// Queued rather than run directly, so it executes after cancel() has hidden
	            	// the dialog.
	            	SwingUtilities.invokeLater(completionAction);
	            }
			}
		}
	}
	
	/**
	 * Action to be called on EDT after cancelling with cancelable dialog.
	 * @param completionAction The completion Runnable.
	 */
	public void setCompletionAction(Runnable completionAction) {
		this.completionAction = completionAction;
	}
	
	/**
	 * Optional action to be called on EDT only when cancelled by user
	 * @param cancelAction - The cancellation handler.
	 */
	public void setCancelAction(Runnable cancelAction) {
		this.cancelAction = cancelAction;
	}
	
	/**
	 * Set action executed on skip button
	 * @param skipAction
	 */
	public void setSkipAction(Runnable skipAction) {
		this.skipAction = skipAction;
	}

	/**
	 * Sets whether the progress bar is indeterminate when the dialog is shown.
	 * 
	 * @param indeterminate
	 */
	public void setProgressIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}
	
	public void setStartAction(Runnable startAction) {
		this.startAction = startAction;
	}
	
	public void setWorkAction(Runnable workAction) {
		this.workAction = workAction;
	}
	
	/**
	 * Called by work action to indicate that it is complete.
	 */
	public void finish() {
		// Set before cancel() so isCancelled and isCompleted are both true after a normal finish.
		completed = true;
		cancel();
	}
	
	/**
	 * Called by work action or Cancel handler to indicate that cancellation
	 * has taken place; also called when task is complete.
	 */
	public void cancel() {
		cancelled = true;
		
		for (SecondaryLoop loop : modalLoops) {
			loop.exit();
		}
		
		// The interrupt flag is set on the calling thread only when loops were actually exited.
		if (!modalLoops.isEmpty()) {
			// Unwind current thread since loops were aborted
			Thread.currentThread().interrupt();
		}
		
		setVisible(false);
	}
	
	public void setMessage(String message) {
		progressPanel.setMessage(message);
	}
	
	public void setSubMessage(String subMessage) {
		progressPanel.setSubMessage(subMessage);
	}
	
	public void setNote(String note) {
		progressPanel.setNote(note);
	}
	
	public void setProgress(int progress) {
		progressPanel.setProgress(progress);
	}
	
	public void registerDialog(boolean isShowing) {
		progressPanel.setIndeterminate(isShowing);
	}
	
	private void fitToContent() {
		// On Linux the full bounds are recomputed; elsewhere the dialog keeps its width and never
		// shrinks horizontally.
		if (Util.isLinux()) {
			setBounds(computeBounds());
		}
		else {
			Dimension size = getSize();
			Dimension contentSize = getPreferredContentSize();
			contentSize.width = Math.max(contentSize.width, size.width);
			this.setSize(contentSize);
		}
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isCompleted() {
		return completed;
	}
	
	/**
	 * Use preferred width.
	 */
	@Override
	protected int getContentWidth() {
		// -1 asks StackedDialog to use the preferred width.
		return -1;
	}

	/**
	 * Use preferred height
	 */
	@Override
	protected int getContentHeight() {
		// -1 asks StackedDialog to use the preferred height.
		return -1;
	}

	public Runnable getStartAction() {
		return startAction;
	}
	
	/* Called by constructor, before layout. */
	private void createComponents(String message, String subMessage) {
		progressPanel = new ProgressPanel(showProgress);
		progressPanel.setMessage(message);
		
		if (showProgress) {
			progressPanel.setSubMessage(subMessage);
		}
		
		cancelButton = new JButton(Messages.get("cancel.action"));
		cancelButton.setVisible(showCancelButton);
	}
	
	private void layoutDialog() {
		this.setModal(true);
		setTitle(title);
		setResizable(false);
		
		JComponent content = (JComponent) getContentPane();
		content.setLayout(new MigLayout("insets 10, wrap, hidemode 3", "[grow]", "[][]"));
		
		content.add(progressPanel, "grow");
		content.add(cancelButton, "alignx 100%");
		
		setBounds(computeBounds());
	}
	
	private void attachListeners() {
		// Closing the window does nothing; the dialog ends only through cancel, finish or the work
		// action ending.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		cancelButton.addActionListener(this);
		// Deferred so the resize runs after the panel's layout change has settled.
		progressPanel.addLayoutListener(event -> SwingUtilities.invokeLater(this::fitToContent));	
		
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent evt) {
				if (startAction != null) {
					// The start action is launched without a reference kept, so hiding does not
					// interrupt it.
					new Thread(startAction).start();   /* Simply launch on new thread */
				}
				
				if (workAction != null) {
					workerThread = new WorkerThread();
					workerThread.start();
				}
			}
		});
	}
	
	public void setSkipMode(boolean skipMode) {
        if (skipMode != this.skipMode) {
            // The flag is changed on the EDT alongside the button text; the comparison above reads
            // it from the calling thread.
            SwingUtilities.invokeLater(() -> {
                this.skipMode = skipMode;
                cancelButton.setText(skipMode ? Messages.get("skip.action")
                       : Messages.get("cancel.action"));
            });
        }
    }
	
	/**
	 * Disables the cancel button, for jobs that need to perform an initial task
	 * that can't be aborted.
	 */
	public void initDialog() {
		try {
			// Blocks the calling thread until the button is disabled; it must not be called on the
			// EDT, or invokeAndWait throws.
			SwingUtilities.invokeAndWait(() -> cancelButton.setEnabled(false));
		}
		catch (InterruptedException | InvocationTargetException exc) {
			exc.printStackTrace();
		}
	}
	
	/**
     * Instructs the dialog to dispose itself when it is hidden.
     */
	public void setDisposeOnHide(boolean disposeOnHide) {
		this.disposeOnHide = disposeOnHide;
	}
	
	/* Runs the work action and hides the dialog when it ends */
	private class WorkerThread extends Thread {
		@Override
		public void run() {
			try {
				workAction.run();
			}
			finally {
				// Runs even if the work action throws, so the dialog always closes.
				SwingUtilities.invokeLater(() -> setVisible(false));
			}
		}
	}

	public String getDetail() {
		return progressPanel.getDetail();
	}
	
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException | UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException exc) {
			exc.printStackTrace();
		}
		
		ProgressDialog dlg = new ProgressDialog(null, "Test",
				false, "Executing action", "Copying file ...", true,
				null, () -> {
					try {
						Thread.sleep(5000);
					} 
					catch (InterruptedException exc) {
						exc.printStackTrace();
					}
				});

		dlg.setVisible(true);
		dlg.dispose();
	}
}
