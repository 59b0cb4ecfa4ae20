/*
 * Base transfer handler that connects copy, cut and paste actions to the system clipboard for one
 * component supplied by a subclass. Each handler owns its three actions, and the commands run
 * through runBusy before calling TransferHandler's export and import. A static flavor listener,
 * registered when the class loads, refreshes the paste action of every registered handler. Paste
 * is enabled only when the clipboard offers one of the subclass's flavors.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.WeakHashSet;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

public abstract class ClipboardHandler extends TransferHandler implements ClipboardCommands {
	private static WeakHashSet<ClipboardHandler> instances;
	static {
		instances = new WeakHashSet<ClipboardHandler>();
		// In a headless environment no listener is installed; a failure while registering it is
		// printed rather than failing class initialisation.
		if(!SwingUtils.isHeadless()) {
			try {
				Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(e -> {
					for(ClipboardHandler ch : instances)
						if(ch != null)
							ch.refreshPasteState();
				});
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	private CopyIcons copyAction = new CopyIcons(this);
	private CutIcons cutAction = new CutIcons(this);
	private PasteIcons pasteAction = new PasteIcons(this);
	private boolean busy;

	protected ClipboardHandler() {
		instances.add(this);
	}

	protected abstract JComponent getComponent();
	protected abstract DataFlavor[] getFlavors();
	protected abstract DataFlavor getFlavor();

	@Override
	public void copy() {
		runBusy(() -> copyToClipboard(false));
	}

	@Override
	public void cut() {
		runBusy(() -> copyToClipboard(true));
	}

	@Override
	public void paste() {
		runBusy(() -> {
			// getContents gets a null requestor; when the clipboard returns no contents, nothing
			// is imported.
			Transferable data = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if(data != null)
				importData(new TransferHandler.TransferSupport(getComponent(), data));
		});
	}

	protected void copyToClipboard(boolean cut) {
		// Cut exports with MOVE and copy with COPY. The refresh that follows enables paste at
		// once, without waiting for the listener.
		exportToClipboard(getComponent(), Toolkit.getDefaultToolkit().getSystemClipboard(),
				cut ? TransferHandler.MOVE : TransferHandler.COPY);
		refreshPasteState();
	}

	public void refreshPasteState() {
		pasteAction.setEnabled(hasAvailableFlavor());
	}
	private boolean hasAvailableFlavor() {
		return findAvailableFlavor() != null;
	}
	private DataFlavor findAvailableFlavor() {
		if(!SwingUtils.isHeadless()) {
			try {
				// The first flavor in getFlavors order that the clipboard offers is returned; an
				// IllegalStateException, thrown while the clipboard is unavailable, is ignored and
				// yields null.
				for(DataFlavor flavor : getFlavors())
					if(flavor != null && Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(flavor))
						return flavor;
			} catch(Throwable t) {
				if(!(t instanceof IllegalStateException))
					t.printStackTrace();
			}
		}
		return null;
	}

	protected boolean isSupported(TransferHandler.TransferSupport support) {
		for(DataFlavor supportedFlavor : getFlavors())
			if(support.isDataFlavorSupported(supportedFlavor))
				return true;
		return false;
	}

	public CopyIcons getCopyAction() {
		return copyAction;
	}
	public CutIcons getCutAction() {
		return cutAction;
	}
	public PasteIcons getPasteAction() {
		return pasteAction;
	}
	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}
	/**
	 * refreshPasteState can enable paste again when the clipboard changes, even after this call
	 * disabled it.
	 */
	public void setActionsEnabled(boolean enabled) {
		copyAction.setEnabled(enabled);
		cutAction.setEnabled(enabled);
		pasteAction.setEnabled(enabled);
	}
	public void addToMenu(JPopupMenu menu) {
		menu.addSeparator();
		menu.add(cutAction);
		menu.add(copyAction);
		menu.add(pasteAction);
	}
	public void bindToComponent(JComponent component) {
		KeyBindings.registerAction(JComponent.WHEN_FOCUSED, component, copyAction);
		KeyBindings.registerAction(JComponent.WHEN_FOCUSED, component, cutAction);
		KeyBindings.registerAction(JComponent.WHEN_FOCUSED, component, pasteAction);
	}
	/**
	 * True only while copy, cut or paste runs, so subclass code such as importData can tell these
	 * commands apart from other transfers.
	 */
	protected boolean isBusy() {
		return busy;
	}
	private void runBusy(Runnable runnable) {
		busy = true;
		try {
			runnable.run();
		} finally {
			busy = false;
		}
	}
}
