package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.ActionRegistry;
import com.welneria.framework.gui.GuiUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

/**
 * Base transfer handler that provides copy, cut and paste actions working on the system clipboard.
 */
public abstract class ClipboardTransferHandler extends TransferHandler implements ClipboardCommands {
    /**
     * Weak keys let discarded handlers be collected while the static flavor listener still reaches
     * the live ones.
     */
    private static Set<ClipboardTransferHandler> instances = Collections.newSetFromMap(new WeakHashMap<>());
    private CopyAction copyAction;
    private CutAction cutAction;
    private PasteAction pasteAction;
    /**
     * Subclasses can read this through isBusy to tell that a change comes from a clipboard
     * command.
     */
    private boolean busy; // set while a copy, cut or paste runs
    
    protected ClipboardTransferHandler() {
        copyAction = new CopyAction(this);
        cutAction = new CutAction(this);
        pasteAction = new PasteAction(this);
        instances.add(this);
    }

    /**
     * Return the editor component hosting this transfer handler
     * @return the editor component hosting this transfer handler
     */
    protected abstract JComponent getComponent();

    /**
     * Returns all the flavors that are supported
     * @return all the flavors that are supported
     */
    protected abstract DataFlavor[] getFlavors();

    /**
     * Returns the default/main flavor.
     * @return the default/main flavor
     */
    protected abstract DataFlavor getDefaultFlavor();

    @Override
    public void copy() {
				runBusy(() -> exportSelection(false));
    }

    @Override
    public void cut() {
				runBusy(() -> exportSelection(true));
    }

    @Override
    public void paste() {
				runBusy(() -> {
						Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
						if (contents != null) {
								importData(new TransferSupport(this.getComponent(), contents));
						}
				});
    }

    /**
     * Copy or cut to the system clipboard, depending on <code>cut</code>
     * @param cut whether to copy or cut
     */
    protected void exportSelection(boolean cut) {
        exportToClipboard(getComponent(), Toolkit.getDefaultToolkit().getSystemClipboard(), cut ? MOVE : COPY);
        // Resetting the timestamp makes the next check bypass the 300 ms cache and see the content
        // just exported.
        lastCheck = 0; // force a fresh clipboard check
        updateActionStates();
    }

    /**
     * Enables the paste action when the clipboard holds a supported flavor
     */
    public void updateActionStates() {
        pasteAction.setEnabled(isPasteAvailable());
    }

    private boolean isPasteAvailable() {
        return getAvailableFlavor() != null;
    }

    /**
     * The clipboard is queried at most every 300 ms; in between the last found flavor is returned.
     */
    private ThreadLocal<DataFlavor> lastFlavor = new ThreadLocal<DataFlavor>();
    /**
     * Shared by all threads, while the cached flavor is kept per thread, so a thread may get null
     * from the cache after another thread did the check.
     */
    private long lastCheck = 0;

		/**
		 * Updates the action states of all transfer handlers when the clipboard flavors change.
		 */
		static {
				// In a headless environment there is no clipboard to listen to, and failures to
				// register are printed but not rethrown.
				if (!GuiUtils.isHeadless()) {
						try {
								Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(e -> {
										for (ClipboardTransferHandler tx : instances) {
												if (tx != null) {
														tx.updateActionStates();
												}
										}
								});
						} catch (Throwable t) {
								t.printStackTrace();
						}
				}
		}

    private DataFlavor getAvailableFlavor() {
        if (!GuiUtils.isHeadless()) {
            long now = System.currentTimeMillis();
            // For example, a check at 1000 ms followed by one at 1200 ms returns the cached
            // flavor; one at 1300 ms queries again.
            if (now - lastCheck < 300) {
                return lastFlavor.get();
            }
            lastCheck = now;
            return findAvailableFlavor();
        }
        return null;
    }

		private DataFlavor findAvailableFlavor() {
				try {
            DataFlavor[] flavors = getFlavors();
            for (DataFlavor flavor : flavors) {
								// Flavors are tried in getFlavors order, so the first available
								// one wins.
								if (flavor != null && Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(flavor)) {
                    lastFlavor.set(flavor);
                    return flavor;
                }
            }
        } catch (Throwable t) {
						// IllegalStateException is thrown while another application holds the
						// clipboard and is ignored quietly; paste then counts as unavailable.
						if (!(t instanceof IllegalStateException)) {
								t.printStackTrace();
						}
        }
				return null;
    }

    protected boolean hasSupportedFlavor(TransferSupport support) {
        DataFlavor[] flavors = getFlavors();
        for (DataFlavor flavor : flavors) {
            if (support.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }

    public CopyAction getCopyAction() {
        return copyAction;
    }

    public CutAction getCutAction() {
        return cutAction;
    }

    public PasteAction getPasteAction() {
        return pasteAction;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    /**
     * Sets whether all the copy, cut and paste actions are enabled/disabled
     * @param enabled whether the actions are enabled
     */
    public void setActionsEnabled(boolean enabled) {
        copyAction.setEnabled(enabled);
        cutAction.setEnabled(enabled);
        pasteAction.setEnabled(enabled);
    }

    /**
     * Adds the cut, copy and paste actions to the specified popup menu
     * @param menu the popup menu
     */
    public void addToPopupMenu(JPopupMenu menu) {
        menu.addSeparator();
        menu.add(cutAction);
        menu.add(copyAction);
        menu.add(pasteAction);
    }

    public void installActions(JComponent comp) {
        ActionRegistry.registerAction(JComponent.WHEN_FOCUSED, comp, copyAction);
        ActionRegistry.registerAction(JComponent.WHEN_FOCUSED, comp, cutAction);
        ActionRegistry.registerAction(JComponent.WHEN_FOCUSED, comp, pasteAction);
    }

    protected boolean isBusy() {
        return busy;
    }
    
    /**
     * The flag is cleared in finally so an exception in the command never leaves the handler busy.
     */
    private void runBusy(Runnable r) {
				busy = true;
				try {
						r.run();
				} finally {
					busy = false;
				}
    }
}
