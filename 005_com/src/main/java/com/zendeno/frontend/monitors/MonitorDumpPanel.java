/*
 * Shows the status of monitor dumps in a monitors view: a help-linked info label explains how to
 * dump, a "dumping" message replaces it while a dump runs, and the dump time replaces that once a
 * result arrives. applyDumpResult is the entry point for results. It records whether the dump
 * failed in monitorsDisabled, which getDisabledNotice later turns into a view header and
 * clearDisabled resets. Label updates for results and for the intrinsic-monitor warning are pushed
 * onto the Swing event thread through SwingUtils.runLater.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.gui.HelpLinks;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TipPanel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.data.snapshot.MonitorDumpResult;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.monitors.actions.MonitorDumpAction;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MonitorDumpPanel extends JPanel {

    private TipPanel intrinsicWarningLabel;
    private StyledLabel infoLabel;
    private FrontendContext controller;
    /**
     * Set by applyDumpResult when a dump fails. Only getDisabledNotice reads it, and only
     * clearDisabled and a later successful result reset it.
     */
    private boolean monitorsDisabled;

    public MonitorDumpPanel(FrontendContext controller) {
        this.controller = controller;

        setOpaque(false);
        infoLabel = new StyledLabel();
        infoLabel.setOpaque(false);
        // A single column that takes all spare width, with the shared large insets spec for the
        // top edge.
        setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP), "[grow]"));
        HelpLinks.install(
                infoLabel,
                "split",
                this,
                MonitorMessages.getHtml("monitors.dump.info",
                            "Monitors are dumped with the corresponding {0,comment:an icon} action in the toolbar. After you invoke action, the current monitors will be dumped and the view will be updated with the current data." +
                                "<p>There is also a trigger action to dump monitors and you can use the Controller API to dump monitors programmatically.</p>")
                        .withArgs(SwingLafUtils.iconHtml(MonitorDumpAction.SMALL_ICON)));

        intrinsicWarningLabel = new TipPanel(MonitorMessages.getMessage("attach.mode.intrinsic.monitors.warning"));
        // hidemode 3 keeps the warning out of the layout entirely while it is hidden, so no blank
        // band stays above the info text. updateVisibility decides whether it shows.
        add(intrinsicWarningLabel, "dock north, gapbottom unrel, hidemode 3");
    }

    public void showDumping() {
        setInfoText(MonitorMessages.getMessage("dumping.monitors.label"));
    }

    /**
     * Builds the escaped dump-time sentence. When the result is capped, it appends ". " and the
     * capped message, formatted with the number of monitors kept; a capped result holding 500
     * monitors passes 500.
     */
    public void showDumpResult(MonitorDumpResult result) {
        String timeMessage = formatDumpTime(result.getTimestamp());

        StringBuilder infoText = new StringBuilder();
        infoText.append(
                StyledLabelUtil.escape(
                        MonitorMessages.getMessage("monitors.dumped.at.0", timeMessage)));

        if (result.isCapped()) {
            infoText.append(".")
                    .append(" ")
                    .append(MonitorMessages.getBoldFormatMessage(
                        "dumped.monitors.capped.message", result.getMonitors().size()));
        }
        setInfoText(infoText.toString());
    }

    private void setInfoText(String string) {
        StyledLabelBuilder.setStyledText(infoLabel, string);
    }

    /**
     * With no timestamp, shows the session's current time text. Otherwise it shows the time since
     * session start at seconds resolution; timestamp 125000 with session start 5000 formats an
     * elapsed 120000 ms.
     */
    private String formatDumpTime(long timestamp) {
        // -1 means the dump carries no timestamp of its own
        if (timestamp == -1) {
            return controller.getSessionStatus().getCurrentTimeText();
        }
        return DurationFormat.formatDuration(
                timestamp - controller.getDataProvider().getSession().getStartMillis(), true,
                DurationFormat.Resolution.SECONDS);
    }

    /**
     * Returns a header with the not-available icon only after a failed dump, and null otherwise.
     */
    public BaseViewPanel.ViewHeader getDisabledNotice() {
        if (monitorsDisabled) {
            return new BaseViewPanel.ViewHeader(MonitorMessages.getMessage("no.monitor.dump.disabled.label"), null,
                    DetailColumn.notAvailableIcon);
        } else {
            return null;
        }
    }

    public boolean applyDumpResult(MonitorDumpResult result, ViewPanel<FrontendContext> view) {
        // The flag is written on the calling thread before either branch schedules its Swing work.
        this.monitorsDisabled = result.isSuccessful() == false;
        if (result.isSuccessful()) {
            SwingUtils.runLater(() -> showDumpResult(result));
            return true;
        } else {
            // On failure the label is left as it was and the whole view is refreshed instead.
            // Returning false tells the caller the result was not shown.
            SwingUtils.runLater(view::refreshData);
            return false;
        }
    }

    public void clearDisabled() {
        this.monitorsDisabled = false;
    }

    /**
     * Shows the warning only when the data provider reports intrinsic monitors. The check and the
     * change both run later on the event thread, so callers need not be on that thread.
     */
    public void updateVisibility() {
        SwingUtils.runLater(() ->
            intrinsicWarningLabel.setVisible(controller.getDataProvider().isIntrinsicMonitors()));
    }
}
