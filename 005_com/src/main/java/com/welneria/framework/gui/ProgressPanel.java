package com.welneria.framework.gui;

import com.install4j.runtime.installer.frontend.GUIProgressInterface;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * This is a class that maintains a Swing panel with components that can display progress information.  The panel's components can be
 * manipulated (like ProgressPanel.setProgressValue(x)) from any thread; the updates are performed in the AWT dispatch thread.
 */
public class ProgressPanel extends JPanel
{
	private JLabel statusLabel;
	private JLabel detailLabel;
	private HtmlLabel warningLabel;
	private JProgressBar progressBar;

	private boolean detailsEnabled;
	private boolean cancelRequested;
	private boolean indeterminate;
	private ChangeListener changeListener;
	private String lastWarning;

	public ProgressPanel(boolean detailsEnabled)
	{
		cancelRequested = false;
		this.detailsEnabled = detailsEnabled;
		createComponents();
		layoutComponents();
	}

	/**
	 * Sets the change listener that is fired on stateChanged() when the state of some component changes.
	 *
	 * @param changeListener the listener, or {@code null} for none
	 */
	public void setChangeListener(ChangeListener changeListener)
	{
		this.changeListener = changeListener;
	}

	/**
	 * Can be polled to see if the user has requested cancellation.
	 *
	 * @return whether cancellation has been requested
	 */
	public boolean isCancelRequested()
	{
		return cancelRequested;
	}

	public void setCancelRequested(boolean cancelRequested)
	{
		this.cancelRequested = cancelRequested;
	}

	/**
	 * @return Status of detail component of this progress panel
	 */
	public boolean isDetailsEnabled()
	{
		return detailsEnabled;
	}

	public void setDetailVisible(final boolean flag)
	{
		// Every UI change goes through SwingUtils.runLater so callers may use any thread.
		SwingUtils.runLater(() -> detailLabel.setVisible(flag));
	}

	public String getStatusText()
	{
		return statusLabel.getText();
	}

	public void setStatusText(final String message)
	{
		SwingUtils.runLater(() -> {
			String actualMessage = message;
			// Empty text becomes a single space so the label keeps its height; a null message
			// throws NullPointerException on the dispatch thread.
			if (actualMessage.length() == 0)
				actualMessage = " ";

			// Listeners are notified only when the visible text actually changes.
			if (!actualMessage.equals(statusLabel.getText()))
			{
				statusLabel.setText(actualMessage);
				fireStateChanged();
			}
		});
	}

	public void setDetailText(final String message)
	{
		SwingUtils.runLater(() -> {
			if (!detailsEnabled)
				setDetailVisible(true);

			String actualMessage = message;
			if (actualMessage.length() == 0)
				actualMessage = " ";

			if (!actualMessage.equals(detailLabel.getText()))
			{
				detailLabel.setText(actualMessage);
				fireStateChanged();
			}
		});
	}

	/**
	 * The last warning set, or null when none is shown. Set on the event thread, so a warning
	 * passed just before may not show here yet.
	 */
	public String getWarningText()
	{
		return lastWarning;
	}

	public void setWarningText(final String message)
	{
		SwingUtils.runLater(() -> {
			// Null hides the warning and clears the remembered text, so the same message shown
			// again fires a change.
			if (message == null)
			{
				warningLabel.setVisible(false);
				lastWarning = null;
			}
			else
			{
				warningLabel.setVisible(true);
				if (!message.equals(lastWarning))
				{
					warningLabel.setText(message);
					lastWarning = message;
					fireStateChanged();
				}
			}
		});
	}

	/**
	 * @param progress Set a value of 0-100 to set the progress value, or -1 to animate indeterminate progress.
	 */
	public void setProgressValue(final int progress)
	{
		SwingUtils.runLater(() -> {
			// Values 0 and above leave indeterminate mode; negative values enter it once,
			// resetting the bar to 0.
			if (progress >= 0)
			{
				if (isIndeterminate())
					setIndeterminate(false);

				applyProgress(progress);
			}
			else if (!isIndeterminate())
			{
				applyProgress(0);
				setIndeterminate(true);
			}
		});
	}

	private void applyProgress(int progress)
	{
		// Values over 100 are capped; for example 150 shows as 100.
		progress = Math.min(progress, 100);
		if (progressBar.getValue() != progress)
			progressBar.setValue(progress);
	}

	private void fireStateChanged()
	{
		if (changeListener != null)
			changeListener.stateChanged(new ChangeEvent(this));
	}

	private void createComponents()
	{
		statusLabel = new JLabel(" ");
		detailLabel = new JLabel(" ");
		detailLabel.setVisible(detailsEnabled);
		warningLabel = new HtmlLabel(" ");
		warningLabel.setVisible(false);

		// Range 0 to 100, starting at 0.
		progressBar = new JProgressBar(0, 0, 100);
	}

	private void layoutComponents()
	{
		// "hidemode 3" makes hidden labels take no space in the layout.
		setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
		add(statusLabel);
		add(detailLabel);
		add(progressBar, "growx");
		add(warningLabel, "growx, w 100, hidemode 2");

		progressBar.setPreferredSize(new Dimension(350, progressBar.getPreferredSize().height));
	}

	public void setIndeterminate(boolean indeterminate)
	{
		// The flag updates immediately on the caller's thread while the bar updates later, so
		// isIndeterminate can lead the display.
		this.indeterminate = indeterminate;
		SwingUtils.runLater(() -> progressBar.setIndeterminate(indeterminate));
	}

	public boolean isIndeterminate()
	{
		return indeterminate;
	}

	public static class ProgressPanelInterface extends GUIProgressInterface
	{
		private ProgressPanel panel;

		public ProgressPanelInterface(ProgressPanel panel)
		{
			this.panel = panel;
		}

		public void setStatusMessage(String message)
		{
			panel.setStatusText(message);
		}

		public void setDetailMessage(String message)
		{
			panel.setDetailText(message);
		}

		public void setPercentCompleted(int percent)
		{
			panel.setProgressValue(percent);
		}

		public void setIndeterminateProgress(boolean indeterminateProgress)
		{
			panel.setIndeterminate(indeterminateProgress);
		}
	}

	/**
	 * Hook for subclasses.  By default, this does nothing.
	 */
	public void onClose()
	{}
}
