package com.welneria.framework.classchooser;

import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.ClassFilter;
import com.welneria.framework.classbrowser.ClassSource;
import com.welneria.framework.classsource.CancelFlag;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.DialogOwner;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.WaitDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Lets the user choose one class among the classes of a class source that a filter accepts. The
 * search runs either before the dialog is shown (with a wait cursor), or once it is shown (with a
 * cancellable wait dialog). Subclasses decide in {@link #checkClassesAvailable()} whether the
 * dialog is shown at all after the search.
 */
public class ClassChooserDialog extends ListSelectionDialog<ClassEntry> {
    private CancelFlag cancelFlag;
    private ClassSource classSource;
    private ClassFilter filter;
    private ClassEntry chosen;
    private boolean searchOnShow;

    public ClassChooserDialog(DialogOwner parent) {
        super(parent, null, "", "Found Classes:", 500, 450);
    }

    /**
     * Searches the source for classes accepted by the filter and lets the user pick one. Returns
     * the chosen class, or null if the dialog was cancelled or not shown.
     */
    public ClassEntry chooseClass(ClassSource classSource, ClassFilter filter, String title, String label, boolean searchOnShow) {
        this.classSource = classSource;
        this.filter = filter;
        this.chosen = null;
        cancelFlag.setCancelled(false);
        getClassListModel().removeAllElements();
        setTitle(title);
        setPrompt(label);

        if (searchOnShow) {
            this.searchOnShow = true;
            setVisible(true);
        } else {
            getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                searchClasses();
            } finally {
                getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            if (checkClassesAvailable()) {
                setVisible(true);
            }
        }
        return chosen;
    }

    public ClassSource getClassSource() {
        return classSource;
    }

    protected DefaultListModel<ClassEntry> getClassListModel() {
        return getListModel();
    }

    protected Component getOwnerComponent() {
        return getParentWindow();
    }

    /**
     * Called after a search that ran before showing; false keeps the dialog hidden.
     */
    protected boolean checkClassesAvailable() {
        return true;
    }

    @Override
    protected boolean shouldDisposeOnHide() {
        return false;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        cancelFlag = new CancelFlag();
        getList().setFont(new Font("Monospaced", Font.PLAIN, new JTextField().getFont().getSize()));
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                searchIfPending();
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                searchIfPending();
            }
        });
    }

    @Override
    protected void initialize() {
        chosen = getSelectedValue();
        super.initialize();
    }

    private void searchIfPending() {
        if (searchOnShow) {
            searchOnShow = false;
            cancelFlag.setCancelled(false);
            WaitDialog waitDialog = new WaitDialog(CascadingFrame.getActiveWindow(), "Please Wait", false,
                    "Searching classes ...", null, true, null, this::searchClasses);
            waitDialog.setIndeterminate(true);
            waitDialog.setOnCancel(() -> cancelFlag.setCancelled(true));
            waitDialog.setVisible(true);
        }
    }

    private void searchClasses() {
        ClassEntry[] entries = classSource.findClasses(filter, cancelFlag);
        Runnable update = () -> {
            // The first entry of each class name wins, later sources do not add duplicates.
            List<ClassEntry> unique = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (ClassEntry entry : entries) {
                if (!names.contains(entry.toString())) {
                    names.add(entry.toString());
                    unique.add(entry);
                }
            }
            setItems(unique);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(update);
            } catch (Exception e) {
                // the list stays as it was
            }
        }
    }
}
