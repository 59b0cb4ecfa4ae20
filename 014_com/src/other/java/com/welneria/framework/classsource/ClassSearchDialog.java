/*
 * Dialog that searches a class repository with a filter and lists the matches, one per class name,
 * for the user to pick. search either runs the scan at once with a wait cursor on the parent and
 * then shows the dialog, or shows the dialog first and starts the scan when it is shown or
 * activated, under a cancellable wait dialog. A shared CancelFlag lets that wait dialog stop the
 * repository scan. Results are deduplicated and put into the list on the event dispatch thread.
 */
package com.welneria.framework.classsource;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.WaitDialog;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ClassSearchDialog extends ListSelectionDialog<ClassEntry> {
    /**
     * Created in createButtons, so search must not run before that hook.
     */
    private CancelFlag results;
    private ClassRepository source;
    private ClassFilter filter;
    private ClassEntry selected;
    /**
     * Set when the scan should start once the dialog appears, and cleared on the first show or
     * activation so that it runs only once.
     */
    private boolean pendingShow = false;

    public ClassSearchDialog(Window parentWindow) {
        super(parentWindow, null, "", "Found Classes:", 500, 450);
    }

    public ClassRepository getSource() {
        return source;
    }

    public ClassEntry search(ClassRepository source, ClassFilter filter, String title, String prompt, boolean onShowing) {
        this.source = source;
        this.filter = filter;
        this.selected = null;
        // A cancel left over from an earlier search must not stop this one.
        results.setCancelled(false);
        this.getListModel().removeAllElements();
        setTitle(title);
        setPrompt(prompt);

        if (onShowing) {
            pendingShow = true;
            this.setVisible(true);
        }
        else {
            getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                searchClasses();
            }
            finally {
                getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // A subclass override can keep the dialog hidden after the synchronous scan.
            if (shouldShowAfterSearch()) {
                setVisible(true);
            }
        }
        // Holds what initialize captured from the list since the reset above; otherwise null.
        return selected;
    }

    /**
     * Shows the dialog again with the current list, without a new scan, and returns the pick.
     */
    public ClassEntry getLayoutConstraints() {
        selected = null;
        setVisible(true);
        return selected;
    }

    protected boolean shouldShowAfterSearch() {
        return true;
    }

    @Override
    protected boolean shouldDisposeOnHide() {
        return false;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        results = new CancelFlag();
        // The list uses a monospaced font at the size of a default text field.
        Font font = new Font("Monospaced", Font.PLAIN, new JTextField().getFont().getSize());
        getList().setFont(font);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Whichever of shown or activated arrives first starts the pending scan, and the flag
        // stops the other one from repeating it.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                onActivated();
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                onActivated();
            }
        });
    }

    private void onActivated() {
        if (pendingShow) {
            pendingShow = false;
            runSearchWithWaitDialog();
        }
    }

    protected void clearResults() {
        getListModel().removeAllElements();
        // Empties the list and runs the scan again.
        runSearchWithWaitDialog();
    }

    private void runSearchWithWaitDialog() {
        results.setCancelled(false);
        // The wait dialog runs searchClasses; cancelling it sets the flag that is passed to
        // findClasses.
        WaitDialog waitDialog = new WaitDialog(CascadingFrame.getActiveWindow(), "Please Wait", false,
                "Searching classes ...", null, true, null, this::searchClasses);
        waitDialog.setIndeterminate(true);
        waitDialog.setOnCancel(() -> results.setCancelled(true));
        waitDialog.setVisible(true);
    }

    @Override
    protected void initialize() {
        // The current list selection is captured as the result before the superclass handling
        // runs.
        selected = getSelectedValue();
        super.initialize();
    }

    private void searchClasses() {
        // The scan runs on the calling thread; only the list update moves to the event dispatch
        // thread.
        ClassEntry[] entries = source.findClasses(filter, results);
        Runnable r = () -> {
            List<ClassEntry> deduped = new ArrayList<>();
            for (ClassEntry e: entries) {
                // When the same class name comes from several sources, only the first entry is
                // kept, so a.B found in two jars appears once.
                if (!containsClass(e.toString(), deduped))
                    deduped.add(e);
            }
            setItems(deduped);
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else {
            try {
                // Blocks until the list is updated; exceptions from the update are ignored and the
                // list keeps its old content.
                SwingUtilities.invokeAndWait(r);
            }
            catch (Exception e) {
            }
        }
    }

    private boolean containsClass(String className, List<ClassEntry> list) {
        for (ClassEntry e: list) {
            if (e.toString().equals(className))
                return true;
        }
        return false;
    }
}
