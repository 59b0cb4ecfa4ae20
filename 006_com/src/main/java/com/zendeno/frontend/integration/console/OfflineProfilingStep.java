/*
 * Shows one explanatory page about running the profiled application without the GUI. It has no
 * input and no actionPerformed override, so navigation is left to WizardPage.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OfflineProfilingStep extends WizardPage {
    /**
     * The constant is public so the text can be reused. It ends with a blank line, so text
     * appended after it, as createContent does, starts a new paragraph.
     */
    public static final String OFFLINE_PROFILING_TEXT =
            "\"Offline profiling\" means that the profiled application runs without the ZendeNo GUI. For offline profiling, you have " +
            "to use triggers or the profiling API to programmatically record and save profiling data. Please see the help topic on " +
            "offline profiling and triggers and the API documentation of ZendeNo for more information.\n\n";

    private static final String PAGE_ID = OfflineProfilingStep.class.getName();

    public OfflineProfilingStep(WizardContext wizardContext) {
        super(wizardContext, PAGE_ID);
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Offline profiling";
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        // The remark about remote sessions is appended only on this page and is not part of the
        // shared constant.
        panel.add(new WrappingTextLabel(OFFLINE_PROFILING_TEXT +
                "Please note that when you start the generated start script, you will not be able to connect to it with a remote session."),
                "growx");
        return panel;
    }

    @Override
    protected String getHeading() {
        return "Offline profiling explained";
    }
}
