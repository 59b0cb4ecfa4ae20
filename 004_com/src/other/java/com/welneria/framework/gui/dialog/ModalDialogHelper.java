/*
 * Shows a component as a modal panel on a window's glass pane and reports its result through a
 * callback. install builds a helper that hands itself to the component through attachTo. The
 * overlay appears at once if the window is visible, otherwise on the first open or activation
 * event. When the component calls close, the overlay is hidden and the callback gets the result.
 */
package com.welneria.framework.gui.dialog;

import com.welneria.framework.gui.GuiUtils;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Support for "dialogs as panels" with Glass Pane concept.
 */
public class ModalDialogHelper<T> {

	public static <T, C extends JComponent & DialogTarget<T>, W extends Window & RootPaneContainer> void install(W window, C component, DialogCallback<T> callback) {
		new ModalDialogHelper<T>(window, component, callback);
	}

	private JRootPane rootPane;
	private RootPaneContainer container;
	private DialogCallback<T> callback;
	private JButton defaultButton;

	private <C extends JComponent & DialogTarget<T>, W extends Window & RootPaneContainer> ModalDialogHelper(W container, C component, DialogCallback<T> callback) {
		this.container = container;
		this.callback = callback;
		// On legacy macOS the window's default button is also saved and cleared here, and close
		// puts it back.
		if (GuiUtils.isLegacyMacOs()) {
			JRootPane rootPane = container.getRootPane();
			defaultButton = rootPane.getDefaultButton();
			rootPane.setDefaultButton(null);
		}
		component.attachTo(this);
		if (container.isVisible()) {
			showGlass(container, component);
		} else {
			container.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					showWhenReady();
				}

				@Override
				public void windowActivated(WindowEvent e) {
					showWhenReady();
				}

				private void showWhenReady() {
					SwingUtilities.invokeLater(() -> showGlass(container, component));
					// Removing itself makes the listener act only once, on whichever of the two
					// events comes first.
					container.removeWindowListener(this);
				}
			});
		}
	}

	public void close(T result) {
		// rootPane is set only in showGlass, so close must come after the overlay has been shown.
		rootPane.getGlassPane().setVisible(false);
		if (defaultButton != null) {
			container.getRootPane().setDefaultButton(defaultButton);
		}
		callback.dialogClosed(result);
	}

	private <C extends JComponent & DialogTarget<T>, W extends Window & RootPaneContainer> void showGlass(W container, C component) {
		rootPane = container.getRootPane();
		GlassPane glass = new GlassPane(rootPane, component);
		rootPane.setGlassPane(glass);
		glass.setVisible(true);
	}
}
