/*
 * Filter panel for the events view. Below the usual filters it adds a label with the consolidated
 * event count, an info tip about how events are capped, and a link that opens the probe tab of the
 * session settings dialog. The events view passed to the constructor is its content owner, and the
 * view pushes new totals through updateEventCount.
 */
package com.zendeno.frontend.events.views;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.InfoTips;
import com.welneria.framework.util.NumberFormats;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.common.gui.table.filter.AbstractFilterPanel;
import com.zendeno.frontend.common.gui.table.filter.ContentOwner;
import com.zendeno.frontend.dialogs.SessionSettingsDialog;
import com.zendeno.frontend.settings.session.ProbeSettingsTab;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.JLabel;

public abstract class ConsolidationPanel extends AbstractFilterPanel<ProbeEvent, ProbeFilterEntry> {

    private JLabel eventCountLabel;

    public ConsolidationPanel(AbstractEventsView<?, ?> ancestor) {
        super(ancestor);
    }

    /**
     * A total of 0 or less hides the label and leaves its old text in place. A total of 1500 shows
     * the label with that number formatted by NumberFormats.
     */
    public void updateEventCount(long totalCount) {
        eventCountLabel.setVisible(totalCount > 0L);
        if (totalCount > 0L) {
            eventCountLabel.setText(NumberFormats.format(totalCount));
        }
    }

    protected AbstractEventsView<?, ?> getEventsView() {
        return (AbstractEventsView<?, ?>)super.getContentOwner();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Starts hidden with empty text until the first positive total arrives.
        eventCountLabel = EdtRunner.emphasize(new JLabel(""));
        eventCountLabel.setVisible(false);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        add(EdtRunner.alignWith(new JLabel(ProbeMessages.getString("consolidated.event.count.label")), eventCountLabel), "newline,split,spanx");
        // The tip's text gets the event cap option's name filled into its {0} placeholder, so the
        // text names the setting the link leads to.
        InfoTips.install(eventCountLabel, this,
                ProbeMessages.buildHtml("probe.events.filter.consolidation", "Probe events can be generated at a high rate. To avoid excessive memory consumption, "
                + "probe events are consolidated and <b>only the most recent events are retained</b>. "
                + "In addition, open and close events of control objects are retained preferentially, regardless of their age."
                + "<p>To change the cap on the retained probe event count in the session settings, click on the link to right and adjust the \"{0}\" option.</p>")
                .format(ProbeSettingsTab.EVENT_CAP_OPTION));
        add(EdtRunner.alignWith(new HyperlinkButton(ProbeMessages.getString("change.cap.label"), event -> openSessionSettings()), eventCountLabel));
    }

    private void openSessionSettings() {
        // Selects the probe settings tab before showing the dialog, so the dialog opens on the cap
        // option.
        SessionSettingsDialog settings = ((FrontendFrame)getEventsView().getFrame()).getSettingsDialog();
        settings.selectTab(ProbeSettingsTab.class);
        settings.showDialog();
    }

    protected DetailRequest getProbeSettings() {
        return getEventsView().getProbeContext().getDetailRequest();
    }

    @Override
    protected ContentOwner getContentOwner() {
        return getEventsView();
    }

}
