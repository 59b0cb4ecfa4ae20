/*
 * The page that edits the intercepted methods of a method-invocation trigger through a
 * MethodTriggerEditor. refreshValues asks an active session's controller for statistics, then
 * loads the trigger's methods into the editor. beforeValidate writes the editor's methods back
 * before validation. The page is not scrollable, so the editor can grow with the dialog.
 */
package com.zendeno.frontend.triggers.pages;

import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionModel;
import com.zendeno.frontend.triggers2.MethodInvocationTrigger;
import com.zendeno.frontend.triggers.ui.TriggerWizard;
import com.zendeno.frontend.triggers.methods.MethodTriggerEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TriggerWizardContext extends SettingsPanel {
    private static final String NAME = TriggerWizardContext.class.getName();

    private MethodTriggerEditor editor;

    public TriggerWizardContext(TriggerWizard wizard) {
        super(wizard, NAME);
    }

    protected String getCompletionMessage() {
        return "Specify the intercepted methods";
    }

    public String getPageTitle() {
        return "Specify methods";
    }

    public void refreshValues() {
        super.refreshValues();

        // request statistics from an active session before showing the methods
        SessionModel session = getWizard().getSession();
        // The session is null in host mode when the main window shows no session, and a session
        // that is not active gets no request.
        if (session != null) {
            SessionController c = session.getController();
            if (c.isActive()) {
                c.requestStatistics();
            }
        }

        // This assumes that the wizard's current trigger is a MethodInvocationTrigger, since
        // getMethodSettings casts it to that type.
        editor.setMethods(getMethodSettings().getMethods());
    }

    protected void beforeValidate() {
        getMethodSettings().setMethods(editor.getMethods());
    }

    private MethodInvocationTrigger getMethodSettings() {
        return (MethodInvocationTrigger)getWizard().getTrigger();
    }

    protected void createControls() {
        super.createControls();
        // The editor is made after the base controls and is given this page.
        editor = new MethodTriggerEditor(this);
    }

    protected JPanel createContent() {
        // One growing column; the editor's row takes the rest of the height through rel[grow].
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]rel[grow]"));
        panel.add(new JLabel("Intercepted methods:"));
        panel.add(editor, "grow");
        return panel;
    }

    protected boolean isScrollable() {
        // Returning false makes layoutContent give this page all vertical space and fill both
        // ways, which lets the editor fill the dialog.
        return false;
    }
}
