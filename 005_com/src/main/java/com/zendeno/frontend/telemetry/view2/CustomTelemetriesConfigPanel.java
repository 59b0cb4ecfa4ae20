/*
 * Shows a window that explains the three kinds of telemetries and embeds a CustomTelemetryPanel
 * where probe and custom telemetries are edited. createContent builds the panel from the frontend
 * context and the ViewHost passed to the constructor, and the close, apply and show hooks all work
 * on that panel. Closing is allowed only after the panel validates its custom telemetries. The
 * panel's telemetries are then written into the session configuration and saved asynchronously
 * unless the session is read-only. Each time the window is shown, the panel reloads its
 * telemetries first.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CustomTelemetriesConfigPanel extends ManagedWindow {

    /**
     * Serves as this window's title suffix and as the help key of TelemetryEditDialog.
     */
    public static final String TELEMETRIES_TOPIC = "zendeno.telemetries";

    private ViewHost telemetries;

    private CustomTelemetryPanel telemetriesPanel;

    public CustomTelemetriesConfigPanel(FrontendContext frontend, ViewHost telemetries) {
        super(frontend);
        this.telemetries = telemetries;
        initialize();
    }

    @Override
    protected int getDefaultWidth() {
        return 700;
    }

    @Override
    protected int getDefaultHeight() {
        return 500;
    }

    /**
     * Casts super.getFrontend() rather than calling getFrontend(), because getFrontend below is
     * overridden to call this method and would recurse without end.
     */
    protected FrontendContext getFrontendContext() {
        return (FrontendContext) super.getFrontend();
    }

    @Override
    protected JComponent createContent() {
        // The panel is created only here, but isCloseAllowed, isApplyAllowed and setWindowVisible
        // dereference it, so they depend on createContent having run first.
        telemetriesPanel = new CustomTelemetryPanel(getFrontendContext(), telemetries);

        JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));

        JLabel header = new JLabel(TelemetryMessages.getText("telemetries.config.info.header", "Three types of telemetries are shown in the Telemetries section:"));
        content.add(header, "wrap unrel");

        String[] items = {TelemetryMessages.getHtml("telemetries.config.info.standard", "The set of <b>standard JVM telemetries</b> that is always shown"), TelemetryMessages.getHtml("telemetries.config.info.probes", "<b>Probes telemetries</b> that are only shown in the probe views by default, but can be added here as well"), TelemetryMessages.getHtml("telemetries.config.info.custom", "<b>Custom telemetries</b> from MBeans or scripts")};
        // The three bold-marked HTML descriptions are joined into a single HTML list that is shown
        // under the header.
        String explanation = SwingUtils.toHtmlListOf(items);

        HtmlLabel explanationLabel = new HtmlLabel(explanation);
        content.add(explanationLabel, "gapleft para, growx, wrap unrel");

        JLabel footer = new JLabel(TelemetryMessages.getText("telemetries.config.info.footer", "Probe telemetries and custom telemetries can be added below."));
        content.add(footer, "wrap unrel");

        content.add(telemetriesPanel, "grow");
        return content;
    }

    @Override
    protected String getTitleSuffix() {
        return TELEMETRIES_TOPIC;
    }

    @Override
    protected String getTitle() {
        return TelemetryMessages.getString("configure.telemetries.title");
    }

    @Override
    protected boolean isCloseAllowed() {
        // A failed validation vetoes the close, so the window stays open and nothing is written to
        // the session configuration.
        if (!telemetriesPanel.validateEmptyCustomTelemetries()) {
            return false;
        }

        // Every allowed close copies the panel's telemetries into the session configuration. The
        // save to disk is skipped for read-only sessions and otherwise runs asynchronously.
        getFrontendContext().getSessionConf().setTelemetries(telemetriesPanel.getTelemetries());
        if (!getFrontendContext().getSession().isReadOnly()) {
            ConfigManager.getInstance().saveAsync();
        }

        return true;
    }

    @Override
    protected boolean isApplyAllowed() {
        // Apply goes ahead only if the panel confirms that its pending changes may be discarded.
        return telemetriesPanel.confirmDiscardChanges();
    }

    @Override
    public void setWindowVisible(boolean b) {
        if (b) {
            // The reload runs before super makes the window visible, so the content is current
            // when it appears. Hiding the window does not reload.
            telemetriesPanel.reloadTelemetries();
        }
        super.setWindowVisible(b);
    }

    @Override
    protected ActiveViewHolder getFrontend() {
        return getFrontendContext();
    }
}
