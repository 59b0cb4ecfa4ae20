/*
 * Modal host for the custom telemetry editor: it wraps a TelemetryTree, loads its data each time
 * the dialog becomes visible, and writes the result back on confirm. On confirm the tree is
 * validated, and unless the session is read-only its telemetries are stored in the session
 * configuration and saved asynchronously. TELEMETRIES_KEY also serves as the help key of the line
 * and telemetry dialogs.
 */
package com.zendeno.frontend.telemetry3;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DialogHolder;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.settings.ProfilerConfig;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConfigureTelemetriesDialog extends DialogHolder {
    public static final String TELEMETRIES_KEY = "zendeno.telemetries";

    private TelemetryTree telemetryTree;
    private TelemetriesView view;

    public ConfigureTelemetriesDialog(SessionFrame frame, TelemetriesView view) {
        super(frame);
        this.view = view;
        // createDialog is called last, so view is already set when createContent builds the tree.
        createDialog();
    }

    @Override
    protected int getPreferredWidth() {
        return 600;
    }

    @Override
    protected int getPreferredHeight() {
        return 400;
    }

    protected SessionFrame getFrontendWindow() {
        return (SessionFrame) super.getHost();
    }

    @Override
    protected JComponent createContent() {
        // The tree is built here, so canConfirm, canCreateDialog and setVisible2 all depend on
        // createContent having run first.
        telemetryTree = new TelemetryTree(getFrontendWindow(), view);
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        contentPanel.add(telemetryTree, "grow");
        return contentPanel;
    }

    @Override
    protected String getSubtitle() {
        return TELEMETRIES_KEY;
    }

    @Override
    protected String getTitle() {
        return "Configure Custom Telemetries";
    }

    @Override
    protected boolean canConfirm() {
        // Failed validation returns false. In read-only mode the dialog still confirms, but
        // nothing is stored or saved.
        if (telemetryTree.validateTelemetries()) {
            if (!getFrontendWindow().getController().isReadOnly()) {
                getFrontendWindow().getSessionConf().setTelemetries(telemetryTree.getTelemetries());
                ProfilerConfig.getInstance().saveAsync();
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean canCreateDialog() {
        // The answer comes from the tree's confirmDiscard.
        return telemetryTree.confirmDiscard();
    }

    @Override
    public void setVisible2(boolean visible) {
        if (visible) {
            // Reloading on each show means the tree starts again from the stored telemetries
            // rather than from edits left over from an earlier opening.
            telemetryTree.loadTelemetries();
        }
        super.setVisible2(visible);
    }

    @Override
    protected ProfilerWindow getHost() {
        return getFrontendWindow();
    }
}
