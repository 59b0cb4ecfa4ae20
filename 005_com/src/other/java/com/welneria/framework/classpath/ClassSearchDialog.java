/*
 * Runs a class search over one class path entry and lets the user pick a result from a list.
 * search resets the fields it shares with the listeners, such as source, acceptor and the cancel
 * flag. It then runs the search in one of two ways. Delayed, it only sets a pending flag and shows
 * the dialog, and the first show or activation starts the search behind a cancelable wait dialog.
 * Otherwise it searches at once under a wait cursor. Results are deduplicated by display name
 * before they fill the list, and onAccept records the chosen entry that search and pick return.
 */
package com.welneria.framework.classpath;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ListChooserDialog;
import com.welneria.framework.gui.Messages2;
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

public class ClassSearchDialog extends ListChooserDialog<ClassEntry> {

    /**
     * Passed to findClasses and used as the cancel flag that the wait dialog's cancel action sets.
     */
    private ScanProgress resultsPanel;
    private ClasspathEntry source;
    private ClassAcceptor acceptor;
    private ClassEntry selection;
    private boolean searchPending = false;

    public ClassSearchDialog(Window owner) {
        super(owner, null, "", Messages2.getString("found.classes.label"), 500, 450);
    }

    public ClasspathEntry getSource() {
        return source;
    }

    /**
     * Returns the entry recorded by onAccept, or null if none was accepted; the selection is
     * cleared first so an earlier pick never leaks through.
     */
    public ClassEntry search(ClasspathEntry source, ClassAcceptor acceptor, String title, 
            String block2Label, boolean delayed) {
        this.source = source;
        this.acceptor = acceptor;
        this.selection = null;
        resultsPanel.setCanceled(false);
        getListModel().removeAllElements();
        setTitle(title);
        setListLabel(block2Label);
        if (delayed) {
            searchPending = true;
            setVisible(true);
        }
        else {
            getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                runSearch();
            }
            finally {
                getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // Subclasses can return false to keep the dialog hidden after an immediate search.
            if (shouldShowAfterSearch())
                setVisible(true);
        }
        return selection;
    }
    
    public ClassEntry pick() {
        selection = null;
        setVisible(true);
        return selection;
    }
    
    protected boolean shouldShowAfterSearch() {
        return true;
    }

    /**
     * Reports that the result list may not be left empty.
     */
    @Override
    protected boolean allowEmptyResult() {
        return false;
    }
    
    @Override
    protected void initUi() {
        super.initUi();
       
        resultsPanel = new ScanProgress();

        // The monospaced list font takes its size from a default text field's font, so it matches
        // the size of other inputs.
        JTextField tflDummy = new JTextField();
        Font font = new Font("Monospaced", Font.PLAIN, tflDummy.getFont().getSize());
        getList().setFont(font);
    }
    
    @Override
    protected void addListeners() {
        super.addListeners();
        // Both events start the search because either may come first; onShown clears the pending
        // flag, so only one of them runs it.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                onShown();
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                onShown();
            }
        });
    }
    
    private void onShown() {
        if (searchPending) {
            searchPending = false;
            startSearch();
        }
    }
    
    protected void restartSearch() {
        getListModel().removeAllElements();
        startSearch();
    }
    
    private void startSearch() {
        resultsPanel.setCanceled(false);
        // The search runs inside the wait dialog; cancelling only raises the flag in resultsPanel,
        // which findClasses is given to check.
        WaitDialog waitDlg = new WaitDialog(BaseFrame.getActiveWindow(),
                Messages2.getString("please.wait.title"), false, 
                Messages2.getString("searching.classes.label"), null, true, null,
                () -> this.runSearch());
        waitDlg.setCancelable(true);
        waitDlg.setCancelAction(() -> resultsPanel.setCanceled(true));
        waitDlg.setVisible(true);
    }

    @Override
    protected void onAccept() {
        selection = getSelectedElement();
        super.onAccept();
    }

    /**
     * Writing to the list must happen on the event dispatch thread, so when called from the wait
     * dialog it hands the work over with invokeAndWait and ignores any failure.
     */
    private void runSearch() {
        ClassEntry[] classes = source.findClasses(acceptor, resultsPanel);
        Runnable setElements = () -> {
            List<ClassEntry> entries = new ArrayList<>();
            for (ClassEntry e : classes) {
                // Keeps only the first entry for each display name, e.g. two jars holding a.B
                // yield one a.B row; the check scans the whole list each time.
                if (!containsName(e.toString(), entries)) {
                    entries.add(e);
                }
            }
            
            setElements(entries);
        };
        
        if (SwingUtilities.isEventDispatchThread())
            setElements.run();
        else {
            try {
                SwingUtilities.invokeAndWait(setElements);
            } catch (Exception ex) {
            }
        }
    }
    
    private boolean containsName(String name, List<ClassEntry> classes) {
        for (ClassEntry c : classes) {
            if (c.toString().equals(name))
                return true;
        }
        return false;
    }
}
