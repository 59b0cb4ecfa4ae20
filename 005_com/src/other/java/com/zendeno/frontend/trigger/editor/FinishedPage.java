/*
 * Final page of the trigger editor. It shows a fixed completion text, disables the back button and
 * relabels the next button as OK.
 */
package com.zendeno.frontend.trigger.editor;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FinishedPage
    extends TriggerConfigPage
{
    private static final String pageName = FinishedPage.class.getName();

    public FinishedPage(TriggerEditor editor)
    {
        super(editor, pageName);
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("finished.index.label");
    }

    @Override
    protected String getPageTitle()
    {
        return FrontendMessages.getMessage("trigger.configuration.completed.label");
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        // backButton and nextButton come from the superclass, so they exist only after
        // super.createComponents has run. The back button is disabled so this page cannot be left
        // backwards.
        backButton.setEnabled(false);
        nextButton.setText(Messages.getString("ok.action"));
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0"));
        MessageLabel label = new MessageLabel();
        label.setText(FrontendMessages.getText(
          "trigger.config.finish",
          "The trigger configuration has been completed successfully. " +
          "If you click OK, the trigger will be updated in the list of triggers.\n\n" +
          "If the session is currently active, the new profiling settings have to be applied before the trigger can become active."
        ));

        // wmin 0 lets the layout give the label less than its preferred width, and growx lets it
        // fill the panel's width.
        panel.add(label, "growx, wmin 0");

        return panel;
    }
}
