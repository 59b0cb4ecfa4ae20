/*
 * Information-only wizard page explaining that the generated start script and its support
 * directory can be redistributed, with the script running in offline profiling mode. It appends
 * the shared offline profiling text from OfflineProfilingScreen, so both pages explain offline
 * profiling in the same words.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RedistributionScreen extends WizardPage {
    private static final String CLASS_NAME = RedistributionScreen.class.getName();

    public RedistributionScreen(WizardContext wizard) {
        super(wizard, CLASS_NAME);

        init();
    }

    @Override
    public String getTitle() {
        return "Redistribution";
    }

    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));

        // OFFLINE_TEXT ends with a blank line, so it sits last here and the page closes with that
        // paragraph.
        result.add(new PlainTextArea("The wizard generates a start script as well as a directory that contains all " +
                    "necessary files to profile your deployed application. These files can be " +
                    "redistributed without any restriction.\n\nThe start script starts the application " +
                    "in offline profiling mode. " + OfflineProfilingScreen.OFFLINE_TEXT),
                "growx");
        return result;
    }

    @Override
    protected String getSubtitle() {
        return "Redistribution explained";
    }
}
