/*
 * Wraps a class chooser dialog that lists classes on the session's class path derived from
 * InterceptorProbe, and keeps that list between calls. selectInterceptor compares the session's
 * current class names with a copy taken the last time the dialog was shown. It shows the dialog
 * again only when the list model is empty or the names differ; otherwise it returns the existing
 * selection. The Refresh button is created in initComponents, wired in addListeners and placed as
 * the dialog's action component, and its events are routed to refreshClasses.
 */
package com.zendeno.frontend.probes.settings;

import com.sylanex.ui.chooser.ChooserIcons;
import com.sylanex.ui.chooser.ChosenClass;
import com.sylanex.ui.chooser.ClassChooserDialog;
import com.sylanex.ui.chooser.ClassFilter;
import com.sylanex.ui.chooser.ClassScanFilter;
import com.sylanex.ui.chooser.TypeCondition;
import com.welneria.framework.gui.BaseDialog;

import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.model.FilterSettings;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

public class InterceptorClassWizard extends ClassChooserDialog {
    private static final String WIZARD_KEY = "zendeno.sessions.triggers.wizard";

    private ActionTablePanel host;
    private List<String> lastClassNames;
    private JButton refreshButton;

    private ClassFilter classList;

    public InterceptorClassWizard(ActionTablePanel actionTablePanel) {
        // The cast requires the session dialog to be a BaseDialog.
        super((BaseDialog) actionTablePanel.getOwner().getSession().getDialog());
        host = actionTablePanel;

        // Restricts scanned classes to those that have InterceptorProbe as a superclass, matching
        // the prompt shown by selectInterceptor.
        classList = new ClassScanFilter(this, TypeCondition.of(
                new TypeCondition<>(InterceptorProbe.class, TypeCondition.Relation.SUPERCLASS)));
    }

    @Override
    protected String getSettingsKey() {
        return WIZARD_KEY;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only the Refresh button is handled here; every other source goes to the chooser's own
        // handling.
        if (event.getSource() == refreshButton)
            refreshClasses();
        else
            super.actionPerformed(event);
    }

    public ChosenClass selectInterceptor() {
        List classNames = host.getOwner().getSession().getClassNames();
        // The class list is only rebuilt if it is empty or the class path has changed
        if (getClassListModel().getSize() == 0 || !classNames.equals(lastClassNames)) {
            // A copy is kept so that later changes to the session's list show up as a difference,
            // instead of the list being compared with itself.
            lastClassNames = new ArrayList<String>(classNames);
            return super.showDialog(
                    FilterSettings.toClassPath(classNames), classList,
                             "Select an interceptor class from your class path",
                             "Classes derived from " + InterceptorProbe.class.getName() + ":", false);
        }
        else {
            // The dialog is not reopened here; an empty list shows the warning and yields null.
            if (checkClassesAvailable())
                return getSelectedClass();
            else
                return null;
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        refreshButton = new JButton("Refresh", ChooserIcons.REFRESH);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        refreshButton.addActionListener(this);
    }

    @Override
    protected JComponent getActionComponent() {
        return refreshButton;
    }

    @Override
    protected boolean checkClassesAvailable() {
        if (getClassListModel().getSize() == 0) {
            GuiHelper.showMessage(getDialogWindow(), "<html>Your classpath does not contain any classes that are derived from<br><br><b>" +
                                       InterceptorProbe.class.getName() + "</b><br><br>Please check your class path.", 2);
            return false;
        }
        else {
            return true;
        }
    }
}
