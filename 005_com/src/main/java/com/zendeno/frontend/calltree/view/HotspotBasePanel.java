/*
 * Base for panels that host a hot spot or call tree view and turn a chosen node into a stack
 * filter on the EventsView. Its bar adds a select-filter action, a remove-filter action and a
 * summary label pushed to the right. beginSelection asks the subclass for a filter, registers it
 * with the host and enables removal; clearSelection drops it and clears the view's mark;
 * unregister removes a registered filter from the host. The active flag is set by dataChanged and
 * cleared by reset.
 */
package com.zendeno.frontend.calltree.view;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.settings3.JfrEventsSettingsDialog;
import com.zendeno.frontend.views.common.multi.MultiSelectionView;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.calltree.view.filter.AbstractStackFilter;
import com.zendeno.frontend.calltree.view.filter.RemoveFilterAction;
import com.zendeno.frontend.calltree.view.filter.SelectFilterAction;

import javax.swing.JPanel;

public abstract class HotspotBasePanel extends HotspotTypePanel {
    private SelectFilterAction leftPanel;
    private RemoveFilterAction rightPanel;
    private AbstractStackFilter activeResult;
    private StyledLabel summaryLabel;
    private boolean active;

    public HotspotBasePanel(EventsView owner) {
        super(owner);
    }

    public SelectFilterAction getLeftPanel() {
        return leftPanel;
    }

    public AbstractStackFilter getActiveResult() {
        return activeResult;
    }

    protected abstract SelectionHost createView(HistogramMetric metric);
    protected abstract AbstractStackFilter createResult();

    @Override
    protected SelectionHost createViewForKey(ViewKey k) {
        // Only the panel's own view type is accepted, and the key's mode picks the metric of the
        // view; any other type throws IllegalArgumentException with that type's name.
        if (k.viewType == getViewType()) return createView(k.mode);
        throw new IllegalArgumentException(k.viewType.name());
    }

    protected SelectionHost getView() {
        return (SelectionHost) super.getCurrentView();
    }

    @Override
    public void reset() {
        super.reset();
        // Switches the host to the hot spots tab before the view is rebuilt.
        getHostView().getHost().setActiveTab(JfrEventsSettingsDialog.EventTab.HOTSPOTS);
        updateView();

        // Cleared after updateView, so isActive reports false until the next dataChanged.
        active = false;
    }

    @Override
    protected boolean isStacked() {
      return false;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        leftPanel = new SelectFilterAction(this);
        rightPanel = new RemoveFilterAction(this);
        summaryLabel = new StyledLabel();

    }

    @Override
    protected void addComponents(JPanel panel) {
        super.addComponents(panel);
        panel.add(leftPanel.getComponent());
        panel.add(rightPanel.getComponent());
        panel.add(summaryLabel, "gapleft para:push");
    }

    @Override
    protected boolean isActive() {
        return active;
    }

    public void beginSelection() {
        // The filter is built by the subclass from the current view's selection.
        activeResult = createResult();
        getHostView().addStackFilter(activeResult);
        rightPanel.setFilterActive(true);
    }

    @Override
    public void dataChanged() {
        super.dataChanged();
        active = true;
        if (activeResult != null) {
            // On new data an existing filter reference is dropped and the view's mark cleared.
            clearSelection();
        }
    }
    
    public void unregister() {
        if (activeResult != null) {
            getHostView().removeStackFilter(activeResult);
        }
    }

    public void clearSelection() {
        activeResult = null;
        rightPanel.setFilterActive(false);
        getView().clearSelection();
    }

    /**
     * Shows the count in the summary label at the right end of the bar.
     */
    public void showCalculatedCount(long count) {
        StyledLabelBuilder.setStyledText(summaryLabel, JfrMessages.getString("calculated.from.all.0.events.label", count));
    }

    @Override
    protected MultiSelectionView getCurrentView() {
        return getView();
    }
}
