package com.zendeno.frontend.threads;

import com.zendeno.cli.CliParser;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.frontend.views.common.ValueComponent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Combo box for selecting a thread or a thread group.
 *
 */
public class ThreadChooser extends JComboBox<Object> implements ValueComponent {

    public static final String NAME = "threadChooser";

    private ThreadSelection selection;

    public ThreadChooser(FeedHost context) {
        setName(NAME);

        setModel(new ThreadListModel(true, false, context));

        setPrototypeDisplayValue(ThreadGroup.ALL_THREADS);
    }

    public void setSelection(ThreadSelection selection) {
        this.selection = selection;
    }

    public ThreadSelection getSelection() {
        // Without an explicit selection, the current combo item is wrapped; it throws if that item
        // is not a known selection type.
        return selection == null ? new ThreadSelection(getSelectedItem()) : selection;
    }

    /**
     * Force thread selection, even if the thread list doesn't contain that thread.
     *
     * @param selection the selection
     */
    public void selectThread(ThreadSelection selection) {
        setSelectedItem(selection.getSelected());
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Overridden for {@link #getRenderer()} forwarding.
     *
     * @param dataModel the threads model
     */
    @Override
    public void setModel(ComboBoxModel<Object> dataModel) {
        super.setModel(dataModel);
        if (dataModel instanceof ThreadListModel) {
            ThreadListModel threads = (ThreadListModel) dataModel;
            setRenderer(threads.getRenderer());
        }
    }

    /**
     * Select a thread specified for the CLI.
     *
     * @param groupName thread group name or null
     * @param threadName thread name or null
     * @return false if the group or thread could not be found
     */
    public boolean selectByName(String groupName, String threadName) {
        // With no group and no thread given, the first item, the all-threads entry, is selected.
        if (groupName == null && threadName == null) {
            setSelectedIndex(0);
            return true;
        }

        ComboBoxModel<?> model = getModel();
        // Index 0 is the all-threads entry, so the search starts at 1.
        int index = 1, n = model.getSize();

        if (groupName != null) {
            // find and possibly select the group
            boolean found = false;
            // The loop runs to the end on purpose, so that with duplicate-named groups the threads
            // are searched after the last match.
            for (int groupIndex = index; groupIndex < n; groupIndex++) {
                Object item = model.getElementAt(groupIndex);
                if (item instanceof ThreadGroup) {
                    if (((ThreadGroup) item).getName().equalsIgnoreCase(groupName)) {
                        if (threadName == null) {
                            // simply select the group
                            setSelectedIndex(groupIndex);
                            return true;
                        }
                        found = true;
                        // continue with the threads after the last matching group
                        index = groupIndex + 1;
                    }
                }
            }
            if (!found) {
                CliParser.error(com.zendeno.frontend.FrontendMessages.getMessage("thread.group.0.not.found.console", new Object[]{groupName}));
                return false;
            }
        }

        // now search for the thread
        for (; index < n; index++) {
            Object item = model.getElementAt(index);
            // Reaching the next group means the thread is not in the requested group.
            if (groupName != null && item instanceof ThreadGroup) {
                // didn't find a thread in the group
                return false;
            }
            if (item instanceof ThreadSnapshot) {
                ThreadSnapshot thread = (ThreadSnapshot) item;
                // Thread names are matched case-sensitively, unlike group names.
                if (thread.getThreadName().equals(threadName)) {
                    setSelectedIndex(index);
                    return true;
                }
            }
        }

        CliParser.error(com.zendeno.frontend.FrontendMessages.getMessage("thread.0.not.found.console", new Object[]{threadName}));
        return false;
    }

    /** @see #selectThread(ThreadSelection) */
    @Override
    public void setValue(Object selection) {
        selectThread((ThreadSelection) selection);
    }

    /** @see #getSelection() */
    @Override
    public Object getValue() {
        return getSelection();
    }

}
