/*
 * Keeps one set of thread, status and aggregation combo box models that every panel it creates
 * shares, and turns user changes and thread-list responses into callbacks on registered
 * SelectionListeners. The first panel's models become the shared ones, and later panels are
 * pointed at them, so a change in one panel shows in all. Thread-list responses from the message
 * dispatcher replace the thread model's contents and clear the settled flag. Thread-selection
 * callbacks are sent only while that flag is clear. The updating and ignoreEvents flags mute panel
 * action events while code sets selections, and reset restores the defaults.
 */
package com.zendeno.frontend.calltree;

import com.sylanex.widgets.WidgetContext;
import com.sylanex.widgets.ComponentDecorator;
import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.config.ThreadStatus;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.window.common.AggregationLevelComboBox;
import com.zendeno.frontend.window.common.view.DisplayMode;
import com.zendeno.frontend.window.common.view.ViewCategory;
import com.zendeno.frontend.window.common.threads.ExpansionState;
import com.zendeno.frontend.window.common.threads.ThreadChoices;
import com.zendeno.frontend.window.common.threads.ThreadComboBox;
import com.zendeno.frontend.window.common.threads.ThreadComboBoxModel;
import com.zendeno.frontend.window.common.threads.ThreadStatusComboBox;
import com.zendeno.model.FilterSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadSelector implements MessageListener {
    /**
     * Last thread choice seen from a panel's thread combo box. actionPerformed compares against it
     * to skip re-selecting the same item.
     */
    private Object selectedThread;
    /**
     * Set while reset rewrites the shared models, so that panel action events only record the
     * thread choice and fire nothing.
     */
    private volatile boolean updating = false;
    /**
     * Shared models taken from the first panel created. This one stays null until createPanel has
     * run, which is why onEvent and reset check it.
     */
    private ThreadComboBoxModel threadModel;
    private ComboBoxModel statusModel;
    private ComboBoxModel aggregationModel;
    private List<ThreadSelectorPanel> panels;
    /**
     * Timestamp of the last handled action event. A later event with the same timestamp is
     * dropped.
     */
    private long lastEventTime;
    /**
     * Set by the panel setters around changes made from code, so that their action events are
     * muted just like during updating.
     */
    private boolean ignoreEvents;
    /**
     * Current thread choice with its expansion state. It starts at ThreadChoices.DEFAULT and is
     * what onThreadSelected receives.
     */
    private ExpansionState selection;
    /**
     * Threads from the most recent thread-list response.
     */
    private Set<ThreadRecord> selectedItems;

    private Set<SelectionListener> listeners = new HashSet<>();
    private MainWindow frontend;
    /**
     * While true, notifyListeners sends nothing. It is true at start and after reset, and a
     * thread-list response clears it.
     */
    private boolean settled = true;
    /**
     * Status preselected on new panels and restored by reset.
     */
    private ThreadStatus defaultStatus;


    /**
     * Registers for thread-list responses at once; unregister detaches the selector from the
     * dispatcher again.
     */
    public ThreadSelector(MainWindow frontend, ThreadStatus defaultStatus) {
        this.frontend = frontend;
        this.defaultStatus = defaultStatus;
        frontend.getMessageDispatcher().addListener(ThreadDescriptionsResponse.class, this);
        panels = new ArrayList<>();
        initSelection();
    }

    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Ignores responses once the filter settings are disposed, and also before any panel exists,
     * since there is no model to fill yet.
     */
    @Override
    public void onEvent(Message message) {
        CommResult result = message.getResult();
        if (frontend.getFilterSettings().isDisposed()) {
            return;
        }
        if (result instanceof ThreadDescriptionsResponse) {
            if (threadModel != null) {
                applySelection((ThreadDescriptionsResponse) result);
            }
        }
    }

    /**
     * Puts the response's threads into the shared combo box model and clears settled, so later
     * thread selections reach listeners.
     */
    private synchronized void applySelection(ThreadDescriptionsResponse response) {
        settled = false;
        selectedItems = response.getThreads();
        threadModel.setThreads(selectedItems);
    }

    public ExpansionState getSelection() {
        return selection;
    }

    /**
     * The first panel supplies the shared models, and each later panel is switched onto them, so
     * all panels show the same selection. Every panel is kept for setPanelsEnabled and reset.
     */
    public ThreadSelectorPanel createPanel(WidgetContext settings, ViewModeListener listener) {
        ThreadSelectorPanel panel = new ThreadSelectorPanel(settings, listener);
        if (threadModel != null) {
            panel.threadSelector.setModel(threadModel);
            panel.statusSelector.setModel(statusModel);
            panel.aggregationSelector.setModel(aggregationModel);
        }
        else {
            threadModel = (ThreadComboBoxModel) panel.threadSelector.getModel();
            statusModel = panel.statusSelector.getModel();
            aggregationModel = panel.aggregationSelector.getModel();
        }
        panels.add(panel);
        return panel;
    }

    public ArrayList getThreadList() {
        return threadModel.getThreadItems();
    }

    /**
     * Returns early when the combo box already holds the same thread object (identity, not
     * equals). Otherwise it stores the state, selects the thread and notifies listeners unless
     * settled.
     */
    public void setSelection(ExpansionState selection) {
        Object sth = selection.getThread();
        if (threadModel.getSelectedItem() == sth) {
            return;
        }
        this.selection = selection;
        threadModel.setSelectedItem(sth);
        notifyListeners();
    }

    private void notifyListeners() {
        if (settled) {
            return;
        }
        for (SelectionListener listener : listeners) {
            listener.onThreadSelected(selection);
        }
    }

    public int getThreadCount() {
        return threadModel.getThreadCount();
    }

    public AggregationLevel getAggregation() {
        return (AggregationLevel) aggregationModel.getSelectedItem();
    }

    public Object getSelectedThread() {
        return threadModel.getSelectedItem();
    }

    public ThreadStatus getStatus() {
        return (ThreadStatus) statusModel.getSelectedItem();
    }

    public void setPanelsEnabled(boolean enabled) {
        for (ThreadSelectorPanel panel : panels) {
            panel.setEnabled(enabled);
        }
    }

    /**
     * Does nothing before the first panel exists. With updating set, clearing and reselecting the
     * models fires panel events that only record the thread choice.
     */
    public void reset() {
        if (threadModel == null) {
            return;
        }
        updating = true;
        threadModel.clear();
        initSelection();
        threadModel.setSelectedItem(ThreadChoices.DEFAULT);
        statusModel.setSelectedItem(defaultStatus);
        aggregationModel.setSelectedItem(AggregationLevel.METHOD);
        FilterSettings settings = frontend.getFilterSettings();
        // The status selector is enabled only when filter settings exist and the recording type is
        // not sampling; sampling greys it out on every panel.
        boolean enabled = settings != null && settings.getInstrumentationType() != RecordingType.SAMPLING;
        for (ThreadSelectorPanel panel : panels) {
            panel.statusSelector.setEnabled(enabled);
            panel.viewModeSelector.setDisplayMode(DisplayMode.TREE);
        }
        // Listeners hear of the default selection before settled is set again. From then on,
        // thread notifications are blocked until the next thread-list response.
        notifyListeners();
        updating = false;
        settled = true;
    }

    /**
     * Used by the constructor and reset, so the selection starts at the default thread choice.
     */
    private void initSelection() {
        selectedThread = ThreadChoices.DEFAULT;
        selection = new ExpansionState(selectedThread);
    }

    public void unregister() {
        frontend.getMessageDispatcher().removeListener(this);
    }

    /**
     * Row of labelled thread, status, aggregation and view-mode selectors, one per createPanel
     * call. Each panel routes its combo box events back to the enclosing selector's shared state
     * and listeners.
     */
    public class ThreadSelectorPanel extends JPanel implements ActionListener
    {
        private ThreadComboBox threadSelector;
        private ThreadStatusComboBox statusSelector;
        private AggregationLevelComboBox aggregationSelector;
        private ViewCategory viewModeSelector;
        private WidgetContext settings;
        private ViewModeListener viewModeListener;

        public ThreadSelectorPanel(WidgetContext settings, ViewModeListener viewModeListener) {
            this.settings = settings;
            this.viewModeListener = viewModeListener;
            createSelectors();
            layoutPanel();
            addActionListeners();
        }

        /**
         * Toggles only the four selectors, not the panel through super.
         */
        @Override
        public void setEnabled(boolean enabled) {
            threadSelector.setEnabled(enabled);
            statusSelector.setEnabled(enabled);
            aggregationSelector.setEnabled(enabled);
            viewModeSelector.setEnabled(enabled);
        }

        public boolean matchesThread(String name, String status) {
            return threadSelector.matches(name, status);
        }

        public boolean matchesStatus(String status) {
            return statusSelector.matches(status);
        }

        public boolean matchesAggregation(String level) {
            return aggregationSelector.matches(level);
        }

        /**
         * Dispatches by event source. Thread changes update the selection and go through
         * notifyListeners, status and aggregation changes go straight to every listener, and
         * view-mode changes go to this panel's own ViewModeListener.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // While muted, only the thread choice is recorded, so the next real event compares
            // against the current item.
            if (updating || ignoreEvents) {
                selectedThread = threadSelector.getSelection();
                return;
            }
            // the models are shared between panels, so the same event can arrive more than once
            if (lastEventTime != 0 && event.getWhen() == lastEventTime) {
                return;
            }
            lastEventTime = event.getWhen();
            Object source = event.getSource();
            if (source == threadSelector) {
                // Picking the thread that is already chosen fires nothing.
                if (selectedThread.equals(threadSelector.getSelection())) {
                    return;
                }
                selectedThread = threadSelector.getSelection();
                selection = threadSelector.getSelection();
                notifyListeners();
            }
            else if (source == statusSelector) {
                for (SelectionListener listener : listeners) {
                    listener.onStatusChanged();
                }
            }
            else if (source == aggregationSelector) {
                for (SelectionListener listener : listeners) {
                    listener.onAggregationChanged();
                }
            }
            else if (source == viewModeSelector) {
                viewModeListener.onViewModeChanged(viewModeSelector.getDisplayMode());
            }
        }

        /**
         * Each combo box is wrapped by ComponentDecorator, and the status box starts at the
         * default status.
         */
        private void createSelectors() {
            threadSelector = ComponentDecorator.decorate(new ThreadComboBox());
            statusSelector = ComponentDecorator.decorate(new ThreadStatusComboBox());
            statusSelector.setSelectedItem(defaultStatus);
            aggregationSelector = ComponentDecorator.decorate(new AggregationLevelComboBox(true));
            viewModeSelector = ComponentDecorator.decorate(new ViewCategory());
        }

        /**
         * Four columns with wrap give two label/selector pairs per row. The view-mode pair is
         * added only when a ViewModeListener was given, and a non-null settings registers the
         * panel.
         */
        private void layoutPanel() {
            setLayout(new MigLayout("insets 5, wrap", "[][grow, fill]para[][fill]"));
            add(new JLabel("Thread selection:"));
            add(threadSelector);
            add(new JLabel("Thread status:"));
            add(statusSelector);
            add(new JLabel("Aggregation level:"));
            add(aggregationSelector);
            if (viewModeListener != null) {
                add(new JLabel("View mode:"));
                add(viewModeSelector);
            }
            if (settings != null) {
                settings.register(this);
            }
        }

        private void addActionListeners() {
            threadSelector.addActionListener(this);
            statusSelector.addActionListener(this);
            aggregationSelector.addActionListener(this);
            viewModeSelector.addActionListener(this);
        }

        public ThreadStatus getSelectedStatus() {
            return statusSelector.getSelectedStatus();
        }

        public ThreadStatusComboBox getStatusSelector() {
            return statusSelector;
        }

        public ViewCategory getViewModeSelector() {
            return viewModeSelector;
        }

        /**
         * ignoreEvents surrounds the change, so the resulting action event reaches no listener.
         */
        public void setStatus(ThreadStatus threadInfo) {
            ignoreEvents = true;
            statusSelector.setSelectedItem(threadInfo);
            ignoreEvents = false;
        }

        /**
         * Same muting as setStatus.
         */
        public void setAggregation(AggregationLevel threadInfo) {
            ignoreEvents = true;
            aggregationSelector.setSelectedItem(threadInfo);
            ignoreEvents = false;
        }

        /**
         * Sets the shared selection directly and selects its thread without notifying listeners,
         * unlike the outer setSelection.
         */
        public void setSelection(ExpansionState selection) {
            ignoreEvents = true;
            ThreadSelector.this.selection = selection;
            threadSelector.setSelectedItem(selection.getThread());
            ignoreEvents = false;
        }
    }

    /**
     * Receives the display mode picked in a panel's view-mode selector.
     */
    public interface ViewModeListener {
        void onViewModeChanged(DisplayMode mode);
    }
}
