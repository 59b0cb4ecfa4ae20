package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.TypedComboBox;
import com.zendeno.cli.CliApplication;
import com.zendeno.core.comm.request.ThreadStatusInfo;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;

public class ThreadStatusChooser extends TypedComboBox<ThreadStatusInfo>
{
    public static final String NAME = "threadStatus";

    /**
     * True selects REDUCED_VALUES, false selects the full values().
     */
    private static ThreadStatusInfo[] statusesFor(boolean showAll)
    {
        return showAll ? ThreadStatusInfo.REDUCED_VALUES : ThreadStatusInfo.values();
    }

    private ThreadRenderer renderer;
    private boolean allStatuses;

    public ThreadStatusChooser()
    {
        // Defaults to RUNNING with the full status list.
        this(ThreadStatusInfo.RUNNING, false);
    }

    public ThreadStatusInfo getStatus()
    {
        return (ThreadStatusInfo) getSelectedItem();
    }

    public ThreadStatusChooser(ThreadStatusInfo defaultStatus, boolean showAll)
    {
        super(createModel(showAll));
        allStatuses  = showAll;
        renderer = new ThreadRenderer();
        setRenderer(renderer);
        setSelectedItem(defaultStatus);
        setName(NAME);
    }

    private static TypedComboBox.TypedComboBoxModel<ThreadStatusInfo> createModel(boolean showAll)
    {
        return new TypedComboBox.TypedComboBoxModel<ThreadStatusInfo>(statusesFor(showAll));
    }

    public boolean selectByName(String name)
    {
        if (name!=null)
        {
            // An unknown name prints a console error and keeps the current selection. A null name
            // changes nothing and returns true.
            ThreadStatusInfo status = ThreadStatusInfo.forName(name);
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
        // Adds 3 px of extra width.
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
        // Only the renderer's text changed, not the model, so a contents change is fired to
        // repaint the rows.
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

    public TypedComboBox.TypedComboBoxModel<ThreadStatusInfo> getStatusModel()
    {
        return (TypedComboBox.TypedComboBoxModel<ThreadStatusInfo>) super.getModel();
    }

    public void updateModel(boolean hasFilter, ThreadStatusInfo minimumStatus)
    {
        // The model is replaced only when the flag flips, and minimumStatus is applied only then.
        if (allStatuses!=hasFilter)
        {
            allStatuses = hasFilter;
            setModel(createModel(hasFilter));
            setSelectedItem(minimumStatus);
        }
    }

    private void refresh()
    {
        // For an empty model the range end is -1.
        getStatusModel().fireContentsChanged(this, 0, getItemCount()-1);
    }

    @Override
    public ComboBoxModel getModel()
    {
        return getStatusModel();
    }
}
