/*
 * Combo box that shows a ThreadSelectorModel's rows with the model's own renderer and exposes the
 * choice as a ThreadSelection through the ComponentSource value methods. A selection stored with
 * setSelection is what getSelection reports until null is stored. Otherwise getSelection wraps the
 * currently selected item. selectByName finds rows by group and thread name, following the model's
 * row order.
 */
package com.zendeno.frontend.threads.selector;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.export.ComponentSource;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ThreadSelectorComboBox extends JComboBox implements ComponentSource {

    private ThreadSelection selection;

    public ThreadSelectorComboBox() {
        // setModel is overridden below, so this call also installs the model's renderer.
        setModel(new ThreadSelectorModel(true));
        // The box sizes itself from the all-groups row, whose label is "All thread groups".
        setPrototypeDisplayValue(ThreadGroupNode.ALL_GROUPS);
    }

    public void setSelection(ThreadSelection selection) {
        this.selection = selection;
    }

    public ThreadSelection getSelection() {
        // When nothing is stored, each call builds a new ThreadSelection from the selected item.
        return selection == null ? new ThreadSelection(getSelectedItem()) : selection;
    }

    public void applySelection(ThreadSelection selection) {
        // This only changes the selected item; the stored selection, if any, is left as it was.
        setSelectedItem(selection.getValue());
    }

    @Override
    public JComponent getEditorComponent() {
        return this;
    }

    @Override
    public void setModel(final ComboBoxModel aModel) {
        super.setModel(aModel);
        if (aModel instanceof ThreadSelectorModel) {
            final ThreadSelectorModel model = (ThreadSelectorModel) aModel;
            setRenderer(model.getRenderer());
        }
    }

    /**
     * Select a group or thread by its (displayed) name.
     * @param groupName the group name, or null
     * @param threadName the thread name, or null
     * @return True if found
     */
    public boolean selectByName(String groupName, String threadName) {
        // When both names are null, row 0 is selected, which rebuildRows always fills with the
        // all-groups marker.
        if (groupName == null && threadName == null) {
            setSelectedIndex(0);
            return true;
        }

        ComboBoxModel model = getModel();

        boolean foundGroup = false;
        int size = model.getSize();

        // Both searches skip row 0.
        int startIndex = 1;

        if (groupName != null) {
            for (int i = startIndex ; i < size ; i++) {
                Object object = model.getElementAt(i);
                if (object instanceof ThreadGroupNode) {
                    ThreadGroupNode tgNode = (ThreadGroupNode) object;
                    // Group names match ignoring case. The loop does not stop at a match, so when
                    // several groups match, the thread search starts after the last of them.
                    if (tgNode.getName().equalsIgnoreCase(groupName)) {
                        if (threadName == null) {
                            setSelectedIndex(i);
                            return true;
                        } else {
                            startIndex = i + 1;
                            foundGroup = true;
                        }
                    }
                }
            }
            if (!foundGroup) {
                System.err.println("Could not find thread group with name \"" + groupName + "\"");
                return false;
            }
        }

        // Thread names must match exactly. When a group was named, the search returns false at the
        // next group row. For rows [all, A, t1, t2, B, t3], the call (A, t3) checks t1 and t2,
        // reaches B at row 4 and returns false, while (b, t3) starts at row 5 and selects it.
        for (int i = startIndex ; i < size ; i++) {
            Object object = model.getElementAt(i);
            if (groupName != null && (object instanceof ThreadGroupNode)) {
                /* Found another group. */
                return false;
            }
            if (object instanceof ThreadInfo2) {
                ThreadInfo2 thread = (ThreadInfo2) object;
                String name = thread.getThreadName();
                if (name.equals(threadName)) {
                    setSelectedIndex(i);
                    return true;
                }
            }
        }

        System.err.println("Could not find thread with name \"" + threadName + "\"");
        return false;
    }

    @Override
    public void setValue(Object value) {
        // Any value that is not a ThreadSelection fails with ClassCastException.
        ThreadSelection filter = (ThreadSelection) value;
        applySelection(filter);
    }

    @Override
    public Object getValue() {
        return getSelection();
    }
}
