/*
 * Class search dialog that offers classes from the session's class path, matched by an inheritance
 * filter with InterceptorProbe as superclass. searchIfPending runs a new search when the class
 * path differs from the one last searched or no classes are listed. Otherwise it reuses the
 * current list. A Refresh button, created in createButtons and wired in addListeners, reruns the
 * search through refreshClasses.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.classbrowser.ClassChooserDialog;
import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.ClassFilter;
import com.welneria.framework.classbrowser.ClassSearchDialog;
import com.welneria.framework.classbrowser.InheritanceFilter;
import com.welneria.framework.classbrowser.SupertypeKind;
import com.welneria.framework.classbrowser.SupertypeRule;
import com.welneria.framework.gui.AppDialog;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.config.SessionConfigUtil;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class InterceptorClassWizard extends ClassSearchDialog {
    private static final String PREFERENCE_KEY = "zendeno.sessions.triggers.wizard";

    private ActionEditor editor;
    private List lastClassList;
    private JButton refreshButton;
    private ClassFilter classFilter;

    public InterceptorClassWizard(ActionEditor editor) {
        super((AppDialog)editor.getHost().getSessionPanel().getWindow());
        this.editor = editor;
        classFilter = new InheritanceFilter(this, SupertypeRule.of(new SupertypeRule(InterceptorProbe.class, SupertypeKind.SUPERCLASS)));
    }

    @Override
	protected String getPreferenceKey() {
        return PREFERENCE_KEY;
    }

    @Override
	public void actionPerformed(ActionEvent e) {
        // Clicks on Refresh are handled here; every other event goes to the dialog's own handling.
        if (e.getSource() == refreshButton)
            refreshClasses();
        else
            super.actionPerformed(e);
    }

    public ClassEntry searchIfPending() {
        List classpath = editor.getHost().getSessionPanel().getClassPath();
        // Reuse needs both a non-empty list and an equal class path. checkClassesFound then passes
        // because the list is non-empty, and the result comes from selectClass.
        if (getClassListModel().getSize() > 0 && classpath.equals(lastClassList))
            return checkClassesFound() ? selectClass() : null;

        // A copy is stored, so later changes to the session's own list cannot make the next
        // comparison match.
        lastClassList = new ArrayList(classpath);
        return super.findClass(
                SessionConfigUtil.toExcludeConfig(classpath), classFilter,
                "Select an interceptor class from your class path",
                "Classes derived from " + InterceptorProbe.class.getName() + ":", false);
    }

    @Override
	protected void createButtons() {
        super.createButtons();
        refreshButton = new JButton("Refresh", ClassChooserDialog.refreshIcon);
    }

    @Override
	protected void addListeners() {
        super.addListeners();
        // Needs refreshButton, so createButtons must have run before this.
        refreshButton.addActionListener(this);
    }

    @Override
	protected JComponent getRefreshButton() {
        return refreshButton;
    }

    @Override
	protected boolean checkClassesFound() {
        // An empty list shows a warning naming InterceptorProbe and reports false.
        if (getClassListModel().getSize() == 0) {
            FrontendUtil.showMessage(getOwnerWindow(), "<html>Your classpath does not contain any classes that are derived from<br><br><b>" +
                        InterceptorProbe.class.getName() + "</b><br><br>Please check your class path.", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }
}
