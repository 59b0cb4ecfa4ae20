/*
 * Warns that the Windows service for the server must be stopped and disabled before profiling. The
 * same fixed text is used for the Swing page, where it sits in a full-width wrapping label, and
 * for the console run, where it is printed before waiting for Enter.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DeactivateServiceStep extends WizardPage {
    private static final String CLASS_NAME = DeactivateServiceStep.class.getName();
    
    /**
     * Shared by createContent and runConsole so the dialog and console flows show identical
     * wording; the blank lines split it into three paragraphs.
     */
    private static final String WARNING_TEXT = "Attention: For profiling you must deactivate the "
            + "Windows service for your server.\n\n" +
                    "Please open the Windows service manager, search for the appropriate service starting with "
                    + "\"IBM Websphere Application Server\", double click on it, stop it and set its startup type to "
                    + "\"Disabled\".\n\n" +
                            "Without this change profiling will not work.";

    public DeactivateServiceStep(WizardContext ctx) {
        super(ctx, CLASS_NAME);
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Deactivate service";
    }

    @Override
    public JPanel createContent() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        contentPanel.add(new WrappingTextLabel(WARNING_TEXT), "growx");
        return contentPanel;
    }

    protected String getDescription() {
        return "The Windows service must be deactivated";
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        printText(WARNING_TEXT, console);
        console.waitForEnter();
        // Always returns true, so this step can only be left by continuing or by a
        // UserCanceledException from the console calls.
        return true;
    }
}
