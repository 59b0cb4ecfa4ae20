/*
 * Lists the classes that a ClassSource finds through a ClassFilter and returns the entry left
 * selected. When cancellable is false, findClass loads the list on the calling thread under a wait
 * cursor and then shows the dialog. When it is true, findClass shows the dialog first and sets
 * showWhenDone, so the first shown or activated event calls startSearch. startSearch runs
 * loadClasses from a ProgressDialog whose cancel sets cancelFlag. loadClasses always hands its
 * result to ResultRunnable on the event dispatch thread, which removes duplicate names and fills
 * the list.
 */
package com.welneria.framework.classbrowser;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.SelectionListDialog;

import java.awt.Cursor;
import java.awt.Font;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Dialog enabling a user to choose from collection from ClassEntry's. */
public class ClassSearchDialog extends SelectionListDialog {
    private static final int WIDTH = 500;
    private static final int HEIGHT = 450;
    private static final String TITLE = "Found Classes:";

    CancelFlag cancelFlag;
    private ClassSource locator;
    private ClassFilter filter;
    private ClassEntry selected;
    /**
     * Set by a cancellable findClass so the search waits for the dialog to appear, and cleared by
     * searchIfPending.
     */
    private boolean showWhenDone = false;

    public ClassSearchDialog(AppFrame parentFrame) {
        super(parentFrame, null, "", TITLE, WIDTH, HEIGHT);
    }

    public ClassSearchDialog(AppDialog parentDialog) {
        super(parentDialog, null, "", TITLE, WIDTH, HEIGHT);
    }

    /** Returns the ClassSource set for the last call to {@link #findClass}. */
    public ClassSource getLocator() {
        return locator;
    }

    /**
     * Shows the dialog with a list of classes acceptable from the specified
     * locator and filter.
     */
    public ClassEntry findClass(ClassSource locator, ClassFilter filter,
            String title, String labelText, boolean cancellable) {
        this.locator = locator;
        this.filter = filter;
        // Clears the previous choice, the flag and the list, because one dialog instance serves
        // repeated calls.
        selected = null;
        cancelFlag.setCancelled(false);
        getListModel().removeAllElements();
        setTitle(title);
        setLabelText(labelText);

        if (cancellable) {
            showWhenDone = true;
            setVisible(true);
        } else {
            getContent().setCursor(Cursor
                    .getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                loadClasses();
            } finally {
                getContent().setCursor(Cursor
                        .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // A subclass can override getDialogTitle to return false and load the list without
            // showing the dialog; selected then stays null.
            if (getDialogTitle())
                setVisible(true);
        }
        // Holds whatever cancel() stored from the list selection by the time setVisible returned.
        return selected;
    }

    public ClassEntry selectClass() {
        selected = null;
        setVisible(true);
        return selected;
    }

    protected boolean getDialogTitle() {
        return true;
    }

    @Override
    protected boolean shouldDisposeOnHide() {
        // Keeps the dialog after it is hidden so that findClass and selectClass can show it again.
        return false;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // ShowRunnable sets this flag directly when the progress dialog is cancelled.
        cancelFlag = new CancelFlag();
        Font f = new Font("Monospaced", Font.PLAIN,
                (new JTextField()).getFont().getSize());
        getList().setFont(f);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        addComponentListener(new ShownListener(this));
        addWindowListener(new ActivatedListener(this));
    }

    void searchIfPending() {
        if (showWhenDone) {
            // The flag is cleared before searching because the shown and activated events both
            // call here, and only one of them should start a search.
            showWhenDone = false;
            startSearch();
        }
    }

    protected void refresh2() {
        getListModel().removeAllElements();
        startSearch();
    }

    private void startSearch() {
        // Resets the flag so that a cancel from an earlier search does not stop this one.
        cancelFlag.setCancelled(false);
        ProgressDialog pcb = new ProgressDialog(
                AppFrame.getCurrentFrame(), "Please Wait", false,
                "Searching classes ...", null, true, null,
                new SearchRunnable(this));
        pcb.setOnCancel(new ShowRunnable(this));
        pcb.setVisible(true);
    }

    @Override
    protected void cancel() {
        // Records the currently selected list item as the result before the superclass closes the
        // dialog.
        selected = (ClassEntry) getSelectedItem();
        super.cancel();
    }

    final void loadClasses() {
        ClassEntry[] cfe = locator.findClasses(filter, cancelFlag);
        Runnable r = new ResultRunnable(this, cfe);
        // On the event dispatch thread the result step runs directly; otherwise invokeAndWait
        // blocks, so the list is filled before loadClasses returns.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
            }
    }

    /**
     * A linear scan by class name, which makes ResultRunnable's duplicate removal quadratic in the
     * number of entries.
     */
    final boolean containsClass(String className, List accum) {
        for (Iterator it = accum.iterator(); it.hasNext();)
            if (((ClassEntry) it.next()).toString().equals(className))
                return true;
        return false;
    }
}
