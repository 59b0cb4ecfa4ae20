/*
 * Informational page with no input fields that explains offline profiling and warns that a session
 * started from the generated start script can't be reached by a remote session. OFFLINE_HELP holds
 * the general explanation and is public; OFFLINE_DESCRIPTION appends this page's warning to it.
 */
package com.zendeno.frontend.wizard.pages;

import com.zendeno.frontend.wizard.integration.WizardPage;
import com.zendeno.frontend.wizard.integration.WizardContext;

import java.awt.GridBagConstraints;

public class OfflineProfilingPage extends WizardPage {
    public static final String OFFLINE_HELP = "\"Offline profiling\" means that the profiled application runs without the ZendeNo GUI. " +
        "For offline profiling, you have to use triggers or the profiling API to programmatically record and save profiling data. " +
        "Please see the help topic on offline profiling and triggers and the API documentation of ZendeNo for more information.\n\n";

    private static final String CLASS_NAME = OfflineProfilingPage.class.getName();

    private static final String OFFLINE_DESCRIPTION = OFFLINE_HELP +
        "Please note that when you start the generated start script, you will not be able to connect to it with a remote session.\n";

    public OfflineProfilingPage(WizardContext context) {
        super(context, CLASS_NAME);
        initialize();
    }

    @Override
    public String getActionLabel() {
        return "Offline profiling";
    }

    @Override
    protected void layoutComponents(GridBagConstraints c) {
        addDescription(OFFLINE_DESCRIPTION, c);
        // After the text, the constraints are set to left-aligned, unstretched cells and moved to
        // the next row for anything laid out later.
        c.weightx = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        ++c.gridy;
    }

    @Override
    protected String getTitle() {
        return "Offline profiling explained";
    }
}
