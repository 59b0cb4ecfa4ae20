package com.zendeno.frontend.threads;

import com.welneria.framework.gui.TypedComboBox;
import com.zendeno.cli.CliParser;
import com.zendeno.core.events.ProfilerServices;
import com.zendeno.core.source.threads.ThreadStateKind;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;

/**
 * Component for selecting a thread state.
 *
 */
public class ThreadStatusChooser extends TypedComboBox<ThreadStateKind> {

    public static final String NAME = "threadStatus";

    private static ThreadStateKind[] statesFor(boolean offline) {
        // Offline only the selectable states are offered; online, every state kind is listed.
        return offline ? ThreadStateKind.SELECTABLE_STATES : ThreadStateKind.values();
    }

    private ThreadStatusRenderer renderer;
    private boolean offline;

    /**
     * Creates an online chooser with "running" selected.
     */
    public ThreadStatusChooser() {
        this(ThreadStateKind.RUNNING, false);
    }

    public ThreadStateKind getStatus() {
        return (ThreadStateKind) getSelectedItem();
    }

    /**
     * Creates the combo box.
     * @param status thread status to select
     * @param offline <tt>true</tt> for the offline thread states
     */
    public ThreadStatusChooser(ThreadStateKind status, boolean offline) {
        // The offline flag is passed to the model before the field is set, because super must come
        // first.
        super(createModel(offline));
        this.offline = offline;
        renderer = new ThreadStatusRenderer();
        setRenderer(renderer);
        setSelectedItem(status);
        setName(NAME);
    }

    private static TypedComboBox.ArrayComboBoxModel<ThreadStateKind> createModel(boolean offline) {
        return new TypedComboBox.ArrayComboBoxModel<ThreadStateKind>(statesFor(offline));
    }

    /**
     * Select a thread status specified for the CLI.
     *
     * @param threadState thread status description or null
     * @return false if the status could not be found
     */
    public boolean selectStatus(String threadState) {
        if (threadState != null) {
            // An unknown label is reported to the CLI and leaves the current selection unchanged.
            ThreadStateKind state = ThreadStateKind.fromLabel(threadState);
            if (state == null) {
                CliParser.error(com.zendeno.frontend.views.Messages
                    .get("thread.status.0.invalid.console", new Object[]{threadState}));
                return false;
            } else {
                setSelectedItem(state);
            }
        }
        return true;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // A few extra pixels of width so the rendered text is not clipped.
        size.width += 3;
        return size;
    }

    public ProfilerServices getFilter() {
        return renderer.getFilter();
    }

    /**
     * The renderer's label changes depending on the filter, so the rows are repainted.
     */
    public void setFilter(ProfilerServices filter) {
        renderer.setFilter(filter);
        refreshModel();
    }

    public boolean isOffline() {
        return renderer.isOffline();
    }

    /**
     * Only the renderer's hint changes here; the list of states stays the same, unlike
     * updateModel.
     */
    public void setOffline(boolean offline) {
        renderer.setOffline(offline);
        refreshModel();
    }

    public TypedComboBox.ArrayComboBoxModel<ThreadStateKind> getListModel() {
        return (TypedComboBox.ArrayComboBoxModel<ThreadStateKind>) super.getModel();
    }

    /**
     * Update the model in response to an offline mode change.
     *
     * @param newOffline the new offline mode
     * @param newStatus the new status to select
     */
    public void updateModel(boolean newOffline, ThreadStateKind newStatus) {
        // The model is swapped only when the mode really changes, and then the given status is
        // selected again.
        if (offline != newOffline) {
            offline = newOffline;
            setModel(createModel(newOffline));
            setSelectedItem(newStatus);
        }
    }

    private void refreshModel() {
        getListModel().fireContentsChanged(this, 0, getItemCount() - 1);
    }

    @Override
    public ComboBoxModel getModel() {
        return getListModel();
    }

}
