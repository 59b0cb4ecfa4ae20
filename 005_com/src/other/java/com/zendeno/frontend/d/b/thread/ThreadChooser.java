/*
 * Combo box for picking all threads, a thread group or a single thread from a grouped, nested
 * ThreadListModel. It also serves as a value editor and can be driven by name from the command
 * line. A selection set from outside overrides the current item until it is reset to null.
 * selectThread resolves names against the model's element order and reports misses on the console.
 */
package com.zendeno.frontend.d.b.thread;

import com.zendeno.cli.CommandLine;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ValueEditor;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ThreadChooser extends JComboBox<Object> implements ValueEditor {

    public static final String NAME = "threadChooser";

    private ThreadSelection selection;

    public ThreadChooser() {
        setName(NAME);
        // Going through the overridden setModel also installs the model's renderer.
        setModel(new ThreadListModel(true, false));
        setPrototypeDisplayValue(ThreadGroup.ALL_THREADS);
    }

    public void setSelection(ThreadSelection selection) {
        this.selection = selection;
    }

    public ThreadSelection getSelection() {
        // Without an explicit selection, the current item is wrapped; an item of an unknown type
        // makes ThreadSelection throw.
        return selection == null ? new ThreadSelection(getSelectedItem()) : selection;
    }

    public void selectValue(ThreadSelection selection) {
        setSelectedItem(selection.getValue());
    }

    @Override
    public JComponent getEditorComponent() {
        return this;
    }

    @Override
    public void setModel(ComboBoxModel<Object> aModel) {
        super.setModel(aModel);
        if (aModel instanceof ThreadListModel) {
            ThreadListModel model = (ThreadListModel) aModel;
            setRenderer(model.getRenderer());
        }
    }

    public boolean selectThread(String groupName, String threadName) {
        if (groupName == null && threadName == null) {
            // Index 0 is the all-threads entry that the model always puts first.
            setSelectedIndex(0); // all groups
            return true;
        }

        ComboBoxModel model = getModel();
        int size = model.getSize();

        // search for the group first
        int start = 1;
        // Group names match case-insensitively, and the scan continues after a hit, so start ends
        // up just past the last matching group header.
        if (groupName != null) {
            boolean found = false;
            int k = start;
            while (k < size) {
                Object element = model.getElementAt(k);
                if (element instanceof ThreadGroup) {
                    ThreadGroup group = (ThreadGroup) element;
                    if (group.getName().equalsIgnoreCase(groupName)) {
                        found = true;
                        if (threadName == null) {
                            setSelectedIndex(k);
                            return true;
                        }
                        start = k + 1;
                    }
                }
                k++;
            }

            if (!found) {
                CommandLine.printError(FrontendMessages.getMessage("thread.group.0.not.found.console", new Object[]{groupName}));
                return false;
            }
        }

        // search for the thread
        boolean found = false;
        for (int k = start; k < size; k++) {
            Object element = model.getElementAt(k);
            // With a group given, reaching the next header returns false without a console
            // message. Example: in [all, groupA, t1, groupB, t2], asking for groupA and t2 stops
            // at groupB.
            if (groupName != null && element instanceof ThreadGroup) {
                return false;
            }
            if (element instanceof ThreadRecord) {
                ThreadRecord threadRecord = (ThreadRecord) element;
                // Thread names match case-sensitively, and the first match wins.
                if (threadRecord.getThreadName().equals(threadName)) {
                    found = true;
                    setSelectedIndex(k);
                    break;
                }
            }
        }
        if (!found) {
            CommandLine.printError(FrontendMessages.getMessage("thread.0.not.found.console", new Object[]{threadName}));
            return false;
        }
        return true;
    }

    @Override
    public void setValue(Object value) {
        selectValue((ThreadSelection) value);
    }

    @Override
    public Object getValue() {
        return getSelection();
    }
}
