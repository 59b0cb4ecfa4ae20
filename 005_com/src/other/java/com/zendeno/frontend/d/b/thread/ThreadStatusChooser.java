/*
 * Combo box of thread states, drawn by ThreadStatusRenderer. There are two separate unavailable
 * flags. The field chooses the offered values (all states or CallTreeScope.RESTRICTED_VALUES) and
 * changes only through reconfigure. The renderer's flag controls the gray tag and changes through
 * setUnavailable, which isUnavailable reads back. Filter and unavailable changes fire a contents
 * change so that the list repaints.
 */
package com.zendeno.frontend.d.b.thread;

import com.welneria.framework.gui.GenericComboBox;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;

public class ThreadStatusChooser extends GenericComboBox<CallTreeScope> {

    public static final String NAME = "threadStatus";

    private ThreadStatusRenderer renderer;
    private boolean unavailable;

    private static CallTreeScope[] statusValues(boolean unavailable) {
        return unavailable ? CallTreeScope.RESTRICTED_VALUES : CallTreeScope.values();
    }

    public ThreadStatusChooser() {
        // By default every state is offered, with RUNNING selected.
        this(CallTreeScope.RUNNING, false);
    }

    public CallTreeScope getStatus() {
        return (CallTreeScope) getSelectedItem();
    }

    public ThreadStatusChooser(CallTreeScope status, boolean unavailable) {
        super(createModel(unavailable));
        this.unavailable = unavailable;
        renderer = new ThreadStatusRenderer();
        setRenderer(renderer);
        setSelectedItem(status);
        setName(NAME);
    }

    private static GenericComboBoxModel<CallTreeScope> createModel(boolean unavailable) {
        return new GenericComboBoxModel<CallTreeScope>(statusValues(unavailable));
    }

    public boolean selectStatus(String status) {
        // A null name leaves the selection alone and returns true; an unrecognised name prints a
        // console error and returns false.
        if (status != null) {
            CallTreeScope callTreeScope = CallTreeScope.fromString(status);
            if (callTreeScope == null) {
                CommandLine.printError(FrontendMessages.getMessage("thread.status.0.invalid.console", new Object[]{status}));
                return false;
            } else {
                setSelectedItem(callTreeScope);
            }
        }
        return true;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        prefSize.width += 3;
        return prefSize;
    }

    public ThresholdSettings getFilter() {
        return renderer.getFilter();
    }

    public void setFilter(ThresholdSettings activeThreadFilter) {
        renderer.setFilter(activeThreadFilter);
        refresh();
    }

    public boolean isUnavailable() {
        return renderer.isUnavailable();
    }

    public void setUnavailable(boolean unavailable) {
        renderer.setUnavailable(unavailable);
        refresh();
    }

    public GenericComboBoxModel<CallTreeScope> getStatusModel() {
        return (GenericComboBoxModel<CallTreeScope>) super.getModel();
    }

    public void reconfigure(boolean unavailable, CallTreeScope status) {
        // The model is rebuilt only when the flag changes, so a new status alone is not applied.
        if (this.unavailable != unavailable) {
            this.unavailable = unavailable;
            setModel(createModel(unavailable));
            setSelectedItem(status);
        }
    }

    private void refresh() {
        // Fires over every item so that the cells redraw with the renderer's new settings.
        getStatusModel().fireContentsChanged(this, 0, getItemCount() - 1);
    }

    @Override
    public ComboBoxModel getModel() {
        return getStatusModel();
    }
}
