/*
 * Shows an information-only wizard page explaining offline profiling, with no input controls and
 * no console override. The panel is one growing column holding a single multi-line label.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OfflineProfilingPanel extends WizardPage {
    /**
     * Public and static, so the explanation text is resolved once when the class loads and can be
     * read without an instance.
     */
    public final static String OFFLINE_INFO = FrontendMessages.getText("integration.offline.info", "\"Offline profiling\" means that the profiled application runs without the " +
            "ZendeNo GUI. For offline profiling, you have to use triggers or the profiling API to programmatically record and save profiling data. Please " +
            "see the help topic on offline profiling and triggers and the API documentation of ZendeNo for more information.");
    private final static String CLASS_NAME = OfflineProfilingPanel.class.getName();

    public OfflineProfilingPanel(WizardContext context) {
        super(context, CLASS_NAME);
        buildUi();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("offline.profiling.index.label");
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));

        // A blank line separates the offline explanation from the warning about remote sessions.
        panel.add(new MultiLineLabel(OFFLINE_INFO + "\n\n" + FrontendMessages.getText("integration.offline.remote.session.warning", "Please note that when you start " +
                "the generated start script, you will not be able to connect to it with a remote session.")), "growx");

        return panel;
    }

    @Override
    protected String getDescription() {
        // Only the description is supplied here; the page adds no validation of its own.
        return FrontendMessages.getMessage("offline.profiling.explained.label");
    }
}
