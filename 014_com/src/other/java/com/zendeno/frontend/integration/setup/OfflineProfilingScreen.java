/*
 * Information-only wizard page explaining offline profiling, where the profiled application runs
 * without the GUI and records data through triggers or the API. It adds a warning that a running
 * generated script can't be reached from a remote session.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OfflineProfilingScreen extends WizardPage {
    /**
     * Ends with a blank line, so text appended after it starts a new paragraph;
     * RedistributionScreen also reuses this text.
     */
    public static final String OFFLINE_TEXT =
            "\"Offline profiling\" means that the profiled application runs without the ZendeNo GUI. For " +
            "offline profiling, you have to use triggers or the profiling API to programmatically record and save profiling " +
            "data. Please see the help topic on offline profiling and triggers and the API documentation of ZendeNo " +
            "for more information.\n\n";

    private static final String CLASS_NAME = OfflineProfilingScreen.class.getName();

    public OfflineProfilingScreen(WizardContext wizard) {
        super(wizard, CLASS_NAME);

        init();
    }

    @Override
    public String getTitle() {
        return "Offline profiling";
    }

    @Override
    public JPanel createPanel() {
        // A single growing column holds the one text block, so the text wraps to the page width.
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        result.add(new PlainTextArea(OFFLINE_TEXT +
            "Please note that when you start the generated start script, you will not be able to connect to it with a " +
            "remote session."), "growx");
        return result;
    }

    @Override
    protected String getSubtitle() {
        return "Offline profiling explained";
    }
}
