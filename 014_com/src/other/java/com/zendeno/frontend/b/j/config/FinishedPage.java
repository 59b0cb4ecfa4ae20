/*
 * Final wizard page: it only shows a completion note, disables Cancel, and relabels the Next
 * button as OK.
 */
package com.zendeno.frontend.b.j.config;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.trigger.TriggerEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FinishedPage extends TriggerConfigBase {
    /**
     * The class name serves as this page's panel ID.
     */
    private static final String PANEL_ID = FinishedPage.class.getName();

    public FinishedPage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    public String getPageName() {
        return "Finished";
    }


    @Override
    protected String getDialogTitle() {
        return "Trigger configuration completed";
    }


    @Override
    protected void createControls() {
        super.createControls();
        cancelButton.setEnabled(false);
        // On this last page, the Next button becomes the button that ends the wizard.
        nextButton.setText("OK");
    }


    @Override
    protected JPanel createPanel() {
        JPanel p = new JPanel(new MigLayout("fillx, insets 0"));
        PlainTextArea pta = new PlainTextArea();
        pta.setText("The trigger configuration has been completed successfully. If you click OK, the trigger will be updated in the list " +
                "of triggers.\n\nIf the session is currently active, the new profiling settings have to be applied " +
                "before the trigger can become active.");
        // "wmin 0" lets the text area shrink below its preferred width, so the note can wrap
        // instead of holding the panel wide.
        p.add(pta, "growx, wmin 0");
        return p;
    }
}
