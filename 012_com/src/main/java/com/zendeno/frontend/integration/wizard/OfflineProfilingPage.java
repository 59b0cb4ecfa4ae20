/*
 * Shows a text-only page explaining offline profiling, with no input fields. The page is built in
 * the constructor through initPage(), and its layout consists of the description alone.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;

/**
 * Introduction text about "Offline profiling".
 */
public class OfflineProfilingPage extends IntegrationItem
{
    /**
     * Public so that other code can reuse the shared introduction. It also forms the start of this
     * page's own text.
     */
    public static final String offlineProfilingIntro =
        "\"Offline profiling\" means that the profiled application runs without the ZendeNo GUI. "+
        "For offline profiling, you have to use the offline profiling API to programmatically record and save "+
        "profiling data. Please see the API documentation for ZendeNo for more information.\n\n";

    private static final String  className    = OfflineProfilingPage.class.getName();

    /**
     * Concatenated in a static initialiser, so the introduction paragraph always comes before the
     * note about remote sessions.
     */
    private static final String offlineProfilingText =
        offlineProfilingIntro+
        "Please note that when you start the generated start script, you will not be "+
        "able to connect to it with a remote session.\n";

    public OfflineProfilingPage(WizardDialog dialog)
    {
        super(dialog, className);

        initPage();
    }

    public String getStepName()
    {
        return "Offline profiling";
    }

    protected void layoutComponents(GridBagConstraints c)
    {
        // After the description, the constraints are reset and the row is advanced. Anything added
        // later lands on a new row, anchored west.
        addDescription(offlineProfilingText, c);

        c.weightx = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridy++;
    }

    protected String getPageTitle()
    {
        return "Offline profiling explained";
    }

}
