/*
 * Shows the filter panel above a probe event table, with a consolidated event count, a help
 * tooltip and a link to the session settings. The tooltip explains that probe events are capped
 * and consolidated, and the link opens the probe settings page where that cap is changed. The
 * count label is created in initComponents and placed in layoutComponents. There, the caption and
 * the link are each passed to bindState together with the count label. setCount updates the label
 * from outside, and getEventsView recovers the owning events view from the superclass data model.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.HelpTooltip;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.dialogs.SessionSettingsDialog;
import com.zendeno.frontend.gui.display.table.filter.EventFilterPanel;
import com.zendeno.frontend.gui.display.table.filter.FilterTableView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.settings.session.ProbeSettingsPage;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class AbstractConnectionsView extends EventFilterPanel<ProbeEvent, EventColumn> {
    /**
     * Stays null until initComponents runs, so setCount and layoutComponents must only be called
     * after it.
     */
    private JLabel countLabel;

    public AbstractConnectionsView(AbstractEventsView<?, ?> parent) {
        super(parent);
    }

    public void setCount(long count) {
        // A count of zero or less hides the label and leaves its old text in place; a count such
        // as 1234 is shown as formatted by NumberFormatter.
        countLabel.setVisible(count > 0);
        if (count > 0) {
            countLabel.setText(NumberFormatter.formatLong(count));
        }
    }

    protected AbstractEventsView<?, ?> getEventsView() {
        // Calls the superclass data model rather than the override below, because that override
        // calls this method.
        return (AbstractEventsView<?, ?>) super.getDataModel();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        
        countLabel = SwingLafUtils.emphasize(new JLabel(""));
        // Stays hidden until setCount receives a positive count.
        countLabel.setVisible(false);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        add(SwingUtils.bindState((Component) new JLabel(ProbeMessages.getString("consolidated.event.count.label")), (JComponent) countLabel), "newline,split,spanx");
        HelpTooltip.attach(countLabel, this, ProbeMessages.buildHtml(
            "probe.events.filter.consolidation",
           "Probe events can be generated at a high rate. To avoid excessive memory consumption, "
           + "probe events are consolidated and <b>only the most recent events are retained</b>. "
           + "In addition, open and close events of control objects are retained preferentially, regardless of their age."
            + "<p>To change the cap on the retained probe event count in the session settings, "
            + "click on the link to right and adjust the \"{0}\" option.</p>"
        ).format(ProbeSettingsPage.MAX_EVENTS_LABEL));
        // The link is tied to countLabel through bindState in the same way as the caption above,
        // and clicking it opens the settings dialog.
        add(SwingUtils.bindState((Component) new HyperlinkButton(ProbeMessages.getString("change.cap.label"), (event) -> {
            openCapSettings();
        }), (JComponent) countLabel));
    }

    private void openCapSettings() {
        AbstractEventsView<?, ?> probeView = getEventsView();
        FrontendContext context = (FrontendContext) probeView.getContext();
        SessionSettingsDialog settingsDialog = context.getSettingsDialog();

        // The probe page is selected before the dialog is shown, so the dialog opens on the page
        // with the cap option named in the tooltip.
        settingsDialog.selectPage(ProbeSettingsPage.class);
        settingsDialog.showDialog();
    }

    protected ProbeModel getOptions() {
        return getEventsView().getProbeSession().getModel();
    }

    @Override
    protected FilterTableView getDataModel() {
        return getEventsView();
    }
}
