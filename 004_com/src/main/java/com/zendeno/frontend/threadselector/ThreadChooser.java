/*
 * Combo box for picking the all-threads entry, a thread group or a single thread, backed by a
 * ThreadListModel that marks dead threads and shows group rows. Selections travel as
 * SelectionFilter objects. A filter stored through setSelection takes precedence; otherwise one is
 * built from the selected item on demand. selectThread finds rows by name for command-line use and
 * relies on the model's layout: the marker at index 0, then each group row followed by its
 * threads.
 */
package com.zendeno.frontend.threadselector;

import com.zendeno.cli.CliApplication;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.widgets.ValueEditor;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ThreadChooser extends JComboBox<Object> implements ValueEditor
{
    public static final String NAME = "threadChooser";

    private SelectionFilter selection;

    public ThreadChooser()
    {
        setName(NAME);
        // The arguments turn on dead-thread marking and keep group rows visible; the setModel
        // override below also installs the model's renderer.
        setModel(new ThreadListModel(true, false));
        // The prototype sizes the box from the all-threads entry instead of measuring every item.
        setPrototypeDisplayValue(ThreadGroup.ALL_THREADS_MARKER);
    }

    public void setSelection(SelectionFilter selection)
    {
        // The stored filter overrides whatever the box shows until it is set back to null;
        // selectItem does not change it.
        this.selection = selection;
    }

    public SelectionFilter getSelection()
    {
        if (selection==null)
            return new SelectionFilter(getSelectedItem());

        return selection;
    }

    public void selectItem(SelectionFilter selection)
    {
        setSelectedItem(selection.getValue());
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    @Override
    public void setModel(ComboBoxModel<Object> aModel)
    {
        super.setModel(aModel);
        // this makes sure the popup list paints the tree icons:
        if (aModel instanceof ThreadListModel)
            setRenderer(((ThreadListModel) aModel).getRenderer());
    }

    public boolean selectThread(String groupName, String threadName)
    {
        // With both names null the marker at index 0 is chosen. Otherwise the search starts at 1
        // to skip it.
        if (groupName==null && threadName==null)
        {
            setSelectedIndex(0);
            return true;
        }

        ComboBoxModel model = getModel();
        int index = 1;
        int size = model.getSize();

        if (groupName!=null)
        {
            boolean groupFound = false;
            for (int groupIndex = index; groupIndex<size; groupIndex++)
            {
                Object o = model.getElementAt(groupIndex);
                // Group names match case-insensitively, while thread names below must match
                // exactly.
                if (o instanceof ThreadGroup && ((ThreadGroup) o).getName().equalsIgnoreCase(groupName))
                {
                    if (threadName!=null)
                    {
                        // The thread search resumes on the row after this group. The loop keeps
                        // going, so if several groups match, the last one decides where the search
                        // starts.
                        index = groupIndex + 1;
                        groupFound = true;
                    }
                    else
                    {
                        setSelectedIndex(groupIndex);
                        return true;
                    }
                }
            }

            if (!groupFound)
            {
                CliApplication.printError(FrontendMessages.getMessage("thread.group.0.not.found.console", new Object[]{groupName}));
                return false;
            }
        }

        for (; index<size; index++)
        {
            Object o = model.getElementAt(index);
            // Reaching the next group row means the thread is not in the requested group; this
            // returns false without printing an error.
            if (groupName!=null && o instanceof ThreadGroup)
                return false;
            else if (o instanceof ThreadInfo2 && ((ThreadInfo2) o).getThreadName().equals(threadName))
            {
                setSelectedIndex(index);
                return true;
            }
        }
        // Also reached when no group was given and no thread in the whole list has the name.
        CliApplication.printError(FrontendMessages.getMessage("thread.0.not.found.console", new Object[]{threadName}));
        return false;
    }

    @Override
    public void setValue(Object value)
    {
        // Expects a SelectionFilter; any other type fails the cast.
        selectItem((SelectionFilter) value);
    }

    @Override
    public Object getValue()
    {
        return getSelection();
    }
}
