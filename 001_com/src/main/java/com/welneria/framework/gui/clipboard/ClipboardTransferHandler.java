/*
 * Base transfer handler that connects a component to the system clipboard through copy, cut and
 * paste actions it creates for itself. Every handler is recorded in a weakly held static set, and
 * one clipboard flavor listener re-checks each handler's paste action whenever the clipboard
 * contents change. Subclasses supply the component and the flavors they accept. Cut and copy go
 * through Swing's exportToClipboard, while paste reads the clipboard and calls importData, and all
 * three raise a busy flag that subclasses can query.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.KeyBindings;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

public abstract class ClipboardTransferHandler extends TransferHandler implements ClipboardCommands
{
    /**
     * Weak keys let handlers of discarded components be garbage-collected without unregistering,
     * and the static listener walks this set.
     */
    private static Set<ClipboardTransferHandler> instances = Collections.newSetFromMap(new WeakHashMap<>());
    
    // Keep the paste actions of all handlers in sync with the system clipboard contents
    static
    {
        // When the clipboard is disabled no listener is installed and findAvailableFlavor returns
        // null, so paste stays off unless setActionsEnabled turns it on.
        if (!CommonIcons.isClipboardDisabled())
        {
            try
            {
                Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(e -> {
                    for (ClipboardTransferHandler instance : instances)
                    {
                        if (instance != null)
                        {
                            instance.updatePasteEnabled();
                        }
                    }
                });
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private CopyAction copyAction = new CopyAction(this);
    private CutAction cutAction = new CutAction(this);
    private PasteAction pasteAction = new PasteAction(this);
    private boolean busy;
    
    protected ClipboardTransferHandler()
    {
        instances.add(this);
    }
    
    protected abstract JComponent getComponent();
    protected abstract DataFlavor[] getFlavors();
    protected abstract DataFlavor getFlavor();
    
    @Override
    public void copy()
    {
        runBusy(() -> exportData(false));
    }
    
    @Override
    public void cut()
    {
        runBusy(() -> exportData(true));
    }

    @Override
    public void paste()
    {
        runBusy(() -> {
            Transferable clipData = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (clipData != null)
            {
                // The TransferSupport is built from a component and a Transferable, so it
                // describes a paste rather than a drop.
                importData(new TransferSupport(getComponent(), clipData));
            }
        });
    }
    
    protected void exportData(boolean delete)
    {
        // With MOVE, Swing calls exportDone with that action after placing the data on the
        // clipboard, and removing the cut content is left to the subclass's exportDone.
        exportToClipboard(getComponent(),
                Toolkit.getDefaultToolkit().getSystemClipboard(),
                delete ? MOVE : COPY);
        // Refresh right away so paste reflects the data just exported without waiting for the
        // flavor listener.
        updatePasteEnabled();
    }
    
    public void updatePasteEnabled()
    {
        pasteAction.setEnabled(hasClipboardFlavor());
    }
    
    private boolean hasClipboardFlavor()
    {
        return findAvailableFlavor() != null;
    }
    
    /**
     * Returns the first flavor, in getFlavors order, that the system clipboard currently offers,
     * skipping null entries. It returns null when none match, when the clipboard is disabled or
     * when the query fails.
     */
    private DataFlavor findAvailableFlavor()
    {
        if (!CommonIcons.isClipboardDisabled())
        {
            try
            {
                for (DataFlavor flavor : getFlavors())
                {
                    if (flavor != null && Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(flavor))
                    {
                        return flavor;
                    }
                }
            }
            catch (Throwable e)
            {
                // The clipboard may be temporarily unavailable
                if (!(e instanceof IllegalStateException))
                {
                    // Other failures are printed, and every failure path still ends in null, which
                    // disables paste.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    protected boolean supportsFlavor(TransferSupport support)
    {
        for (DataFlavor flavor : getFlavors())
        {
            if (support.isDataFlavorSupported(flavor))
            {
                return true;
            }
        }
        return false;
    }
    
    public CopyAction getClipboardCopyAction()
    {
        return copyAction;
    }
    
    public CutAction getClipboardCutAction()
    {
        return cutAction;
    }
    
    public PasteAction getClipboardPasteAction()
    {
        return pasteAction;
    }
    
    @Override
    public int getSourceActions(JComponent c)
    {
        return MOVE | COPY;
    }
    
    /**
     * Enabling turns paste on regardless of the clipboard contents, and the next flavor change or
     * export recomputes it.
     */
    public void setActionsEnabled(boolean enabled)
    {
        copyAction.setEnabled(enabled);
        cutAction.setEnabled(enabled);
        pasteAction.setEnabled(enabled);
    }

    public void addActions(JPopupMenu popupMenu)
    {
        popupMenu.addSeparator();
        popupMenu.add(cutAction);
        popupMenu.add(copyAction);
        popupMenu.add(pasteAction);
    }
    
    /**
     * The WHEN_FOCUSED condition limits the accelerators to when the given component has focus.
     */
    public void installActions(JComponent component)
    {
        KeyBindings.bindAction(JComponent.WHEN_FOCUSED, component, copyAction);
        KeyBindings.bindAction(JComponent.WHEN_FOCUSED, component, cutAction);
        KeyBindings.bindAction(JComponent.WHEN_FOCUSED, component, pasteAction);
    }
    
    /**
     * True only while copy, cut or paste is running, so overridden export and import code can tell
     * a clipboard command from drag and drop.
     */
    protected boolean isRunning()
    {
        return busy;
    }
    
    /**
     * The finally block resets the flag even when the command throws.
     */
    private void runBusy(Runnable runner)
    {
        busy = true;
        try
        {
            runner.run();
        }
        finally
        {
            busy = false;
        }
    }
}
