/*
 * Information-only wizard page that explains offline profiling: it shows the public OFFLINE_NOTE
 * text followed by a remark that a started generated script cannot be reached from a remote
 * session.
 */
package com.zendeno.frontend.wizard.pages;

import com.zendeno.frontend.integration.wizard.WizardContext;
import com.zendeno.frontend.integration.wizard.WizardPage;
import com.sylanex.widgets.WrappingText;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page that explains offline profiling.
 */
public class OfflineProfilingPage extends WizardPage {
    /**
     * Public, and it ends in two newlines, so any text appended after it starts a new paragraph.
     */
    public final static String OFFLINE_NOTE = "\"Offline profiling\" means that " +
            "the profiled application runs without the ZendeNo GUI. For offline " +
            "profiling, you have to use triggers or the profiling API to programmatically " +
            "record and save profiling data. Please see the help topic on offline " +
            "profiling and triggers and the API documentation of ZendeNo for more information.\n\n";
    private static final String className = OfflineProfilingPage.class.getName();

    public OfflineProfilingPage(WizardContext context) {
        super(context, className);
        initialize();
    }

    @Override
    public String getTitle() {
        return "Offline profiling";
    }

    @Override
    public JPanel createPanel() {
        // One growing column with no insets; the wrapping text is stretched horizontally so it
        // reflows to the width of the page.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        panel.add(new WrappingText(OFFLINE_NOTE + "Please note that when you start the generated start script, you will not be able to connect to it with a remote session."), "growx");
        return panel;
    }

    @Override
    protected String getDescription() {
        return "Offline profiling explained";
    }

}
