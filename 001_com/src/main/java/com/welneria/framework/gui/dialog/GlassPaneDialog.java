/*
 * Shows a component as an overlay on a window's glass pane and reports the chosen answer to a
 * listener. The static show method builds the dialog. The constructor hands the dialog to the
 * contents, then installs the glass pane at once if the window is visible, or otherwise on the
 * window's first open or activation event. The contents end the dialog by calling closeWith, which
 * hides the glass pane and passes the answer on.
 */
package com.welneria.framework.gui.dialog;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class GlassPaneDialog<T> {
	public static <T, C extends JComponent & DialogAware<T>, W extends Window & RootPaneContainer> void show(W window, C contents, DialogListener<T> onClose) {
		new GlassPaneDialog<T>(window, contents, onClose);
	}

	private JRootPane rootPane;
	private DialogListener<T> listener;

	private <C extends JComponent & DialogAware<T>, W extends Window & RootPaneContainer> GlassPaneDialog(W window, C contents, DialogListener<T> onClose) {
		this.listener = onClose;
		// The contents get the dialog before anything is shown, so they hold it before any input
		// can reach them.
		contents.attachDialog(this);
		if (window.isVisible()) {
			installGlassPane(window, contents);
		} else {
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent eve) {
					showOnce();
				}
				@Override
				public void windowActivated(WindowEvent eve) {
					showOnce();
				}	
				// Whichever of opened or activated comes first installs the pane; the listener
				// then removes itself, so the pane is installed only once.
				private void showOnce() {
					SwingUtilities.invokeLater(() -> installGlassPane(window, contents));		
					window.removeWindowListener(this);
				}		
			});		
		}
	}


	private <C extends JComponent & DialogAware<T>, W extends Window & RootPaneContainer> void installGlassPane(W window, C contents) {
		// rootPane is set only here, so closeWith needs the pane to have been installed first or
		// it fails on a null rootPane.
		rootPane = window.getRootPane();
		GlassPane glassPane = new GlassPane(rootPane, contents);
		rootPane.setGlassPane(glassPane);
		glassPane.setVisible(true);
	}

	public void closeWith(T answer) {
		// The pane is hidden before the listener runs, so the listener sees the window already
		// uncovered.
		rootPane.getGlassPane().setVisible(false);
		listener.dialogClosed(answer);
	}
}
