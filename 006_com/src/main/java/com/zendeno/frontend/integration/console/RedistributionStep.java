/*
 * Shows one read-only page explaining that the generated start script and its support directory
 * may be redistributed and run in offline profiling mode. It has no fields and no actionPerformed
 * override, so navigation is handled entirely by WizardPage.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RedistributionStep extends WizardPage {
    private static final String PAGE_ID = RedistributionStep.class.getName();

    public RedistributionStep(WizardContext wizardContext) {
        super(wizardContext, PAGE_ID);
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Redistribution";
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        // The offline profiling paragraph repeats the wording of
        // OfflineProfilingStep.OFFLINE_PROFILING_TEXT inline rather than using that constant. A
        // wording change there does not carry over here.
        panel.add(new WrappingTextLabel(
                "The wizard generates a start script as well as a directory that contains all necessary files to " +
                "profile your deployed application. These files can be redistributed without any restriction.\n\n" +
                "The start script starts the application in offline profiling mode. \"Offline profiling\" means that " +
                "the profiled application runs without the ZendeNo GUI. For offline profiling, you " +
                "have to use triggers or the profiling API to programmatically record and save profiling data. Please " +
                "see the help topic on offline profiling and triggers and the API documentation of ZendeNo for more information.\n\n"), "growx");
        return panel;
    }

    @Override
    protected String getHeading() {
        return "Redistribution explained";
    }
}
