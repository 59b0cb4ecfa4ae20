/*
 * Swing panel in the monitor view that shows an info line about monitor dumps and a warning shown
 * only in attach mode. The constructor fills the info label with help text, and showDumping and
 * showDumpResult later replace it with progress and the dump time. onDumpRequested stores whether
 * dumping is enabled. Then, on the EDT, it either shows the result or refreshes the view so that
 * getDisabledNotice can report the disabled state. clearDumpDisabled resets that flag.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.LayoutUtil;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.WarningLabel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.source.messages.MonitorDumpResult;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.stacktrace.ReportView;
import com.zendeno.frontend.components.views.TimeFormatter;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.monitors.actions.MonitorDumpAction;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MonitorDumpPanel extends JPanel {
    private WarningLabel attachWarningLabel;
    private StyledLabel infoLabel;
    private MainFrame frontend;
    /**
     * Set by onDumpRequested and cleared by clearDumpDisabled. getDisabledNotice returns a notice
     * only while this is true.
     */
    private boolean dumpDisabled;

    public MonitorDumpPanel(MainFrame frontend) {
        this.frontend = frontend;
        setOpaque(false);

        infoLabel = new StyledLabel();
        infoLabel.setOpaque(false);
        // A single growing column, anchored at the top.
        setLayout(new MigLayout(EdtRunner.createLayoutConstraints(EdtRunner.Anchor.TOP), "[grow]"));
        // The help text's {0} placeholder is filled with an icon tag for the dump action's toolbar
        // icon, so the text shows the same icon as the toolbar.
        LayoutUtil.addStyledLabel(infoLabel, 
            "split",
            this,
            MonitorMessages.getHtmlBuilder("monitors.dump.info",
                "Monitors are dumped with the corresponding {0,comment:an icon} action in the toolbar. " +
                "After you invoke action, the current monitors will be dumped and the view will " +
                "be updated with the current data." +
                "<p>There is also a trigger action to dump monitors, and you can use the " +
                "Controller API to dump monitors programmatically.</p>"
            ).format(EdtRunner.iconTag(MonitorDumpAction.ICON)));
        attachWarningLabel = new WarningLabel(MonitorMessages.getMessage("attach.mode.intrinsic.monitors.warning"));
        // With hidemode 3, the hidden warning takes no space. updateVisibility decides whether it
        // shows.
        add(attachWarningLabel, "dock north, gapbottom unrel, hidemode 3");
    }
    
    public void showDumping() {
        setInfoText(MonitorMessages.getMessage("dumping.monitors.label"));
    }

    public void showDumpResult(MonitorDumpResult dumpResult) {
        String dumpTime = formatDumpTime(dumpResult.getDumpTime());
        StringBuilder builder = new StringBuilder();
        // Only this plain message is escaped. The capped part added next comes from
        // getBoldFormatMessage and is appended unescaped.
        builder.append(StyledLabelUtil.escape(MonitorMessages.getMessage("monitors.dumped.at.0", dumpTime)));
        if (dumpResult.isCapped()) {
            builder.append(". ");
            // The number passed is the size of the returned monitor list, that is, how many
            // monitors the capped dump actually holds.
            builder.append(MonitorMessages.getBoldFormatMessage("dumped.monitors.capped.message", dumpResult.getMonitors().size()));
        }

        setInfoText(builder.toString());
    }

    private void setInfoText(String text) {
        StyledLabelBuilder.setStyledText(infoLabel, text);
    }

    private String formatDumpTime(long dumpTime) {
        // -1 means that no dump time is available
        if (dumpTime == -1L) {
            return frontend.getTimeFormats().getUnavailableText();
        }

        // Measured from the session clock's start time, so the label shows elapsed session time
        // formatted to seconds, not an absolute timestamp.
        return TimeFormatter.formatDuration(dumpTime - frontend.getSession().getClock().getStartTime(),
            true, TimeFormatter.Unit.SECONDS);
    }

    public ReportView.Notice getDisabledNotice() {
        if (dumpDisabled) {
            return new ReportView.Notice(MonitorMessages.getMessage("no.monitor.dump.disabled.label"),
                null, ViewDataProvider.NOT_AVAILABLE_ICON);
        }

        return null;
    }

    public boolean onDumpRequested(MonitorDumpResult dumpResult, ViewPanel<MainFrame> view) {
        // The flag is updated before either dispatch, so the refreshed view already sees the new
        // state. The boolean result tells the caller whether a result will be shown.
        dumpDisabled = !dumpResult.isEnabled();
        if (dumpResult.isEnabled()) {
            EdtRunner.runOnEdt(() -> showDumpResult(dumpResult));
            return true;
        }
        else {
            EdtRunner.runOnEdt(view::refreshContent);
            return false;
        }
    }

    public void clearDumpDisabled() {
        dumpDisabled = false;
    }

    public void updateVisibility() {
        EdtRunner.runOnEdt(() -> {
            // Routed to the EDT so that the Swing visibility change happens on the event thread.
            // The warning is visible only while the session is in attach mode.
            attachWarningLabel.setVisible(frontend.getSession().isAttachMode());
        });
    }

}
