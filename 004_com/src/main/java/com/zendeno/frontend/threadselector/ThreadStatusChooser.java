/*
 * Combo box of ThreadStatus2 values rendered by ThreadRenderer. Its model holds either the
 * activeStates subset or every value depending on one flag. updateModel swaps in a new model when
 * that flag changes and then reselects the given status. Filter and not-available settings live in
 * the renderer, and each setter fires a contents-changed event over all rows so the list repaints.
 * selectByName maps a command-line key to a status and prints an error for unknown keys.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.TypedComboBox;
import com.zendeno.cli.CliApplication;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;

public class ThreadStatusChooser extends TypedComboBox<ThreadStatus2>
{
    public static final String NAME = "threadStatus";

    private static ThreadStatus2[] statusesFor(boolean showAll)
    {
        // A true flag selects the activeStates subset and false selects every value.
        return showAll ? ThreadStatus2.activeStates : ThreadStatus2.values();
    }

    private ThreadRenderer renderer;
    private boolean allStatuses;

    public ThreadStatusChooser()
    {
        // Defaults to RUNNING with the full value list.
        this(ThreadStatus2.RUNNING, false);
    }

    public ThreadStatus2 getStatus()
    {
        return (ThreadStatus2) getSelectedItem();
    }

    public ThreadStatusChooser(ThreadStatus2 defaultStatus, boolean showAll)
    {
        // The model has to exist before the superclass constructor runs, hence the static factory.
        super(createModel(showAll));
        allStatuses  = showAll;
        renderer = new ThreadRenderer();
        setRenderer(renderer);
        setSelectedItem(defaultStatus);
        setName(NAME);
    }

    private static TypedComboBox.TypedComboBoxModel<ThreadStatus2> createModel(boolean showAll)
    {
        return new TypedComboBox.TypedComboBoxModel<ThreadStatus2>(statusesFor(showAll));
    }

    public boolean selectByName(String name)
    {
        // A null name leaves the selection unchanged and still counts as success.
        if (name!=null)
        {
            ThreadStatus2 status = ThreadStatus2.fromKey(name);
            if (status==null)
            {
                CliApplication.printError(FrontendMessages.getMessage("thread.status.0.invalid.console", new Object[]{name}));
                return false;
            }
            setSelectedItem(status);
        }
        return true;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        // Adds 3 px to the width the superclass computes.
        preferredSize.width += 3;
        return preferredSize;
    }

    public ThresholdSettings getFilter()
    {
        return renderer.getFilter();
    }

    public void setFilter(ThresholdSettings filter)
    {
        renderer.setFilter(filter);
        refresh();
    }

    public boolean isNotAvailable()
    {
        return renderer.isNotAvailable();
    }

    public void setNotAvailable(boolean notAvailable)
    {
        renderer.setNotAvailable(notAvailable);
        refresh();
    }

    public TypedComboBox.TypedComboBoxModel<ThreadStatus2> getStatusModel()
    {
        return (TypedComboBox.TypedComboBoxModel<ThreadStatus2>) super.getModel();
    }

    public void updateModel(boolean hasFilter, ThreadStatus2 minimumStatus)
    {
        // The model is rebuilt only when the flag changes; otherwise minimumStatus is ignored and
        // the selection stays.
        if (allStatuses!=hasFilter)
        {
            allStatuses = hasFilter;
            setModel(createModel(hasFilter));
            setSelectedItem(minimumStatus);
        }
    }

    private void refresh()
    {
        // Covers rows 0 through count - 1 so the renderer's new settings show on every row.
        getStatusModel().fireContentsChanged(this, 0, getItemCount()-1);
    }

    @Override
    public ComboBoxModel getModel()
    {
        return getStatusModel();
    }
}
