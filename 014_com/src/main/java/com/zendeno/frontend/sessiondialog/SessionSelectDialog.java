/*
 * Base for dialogs that let the user check sessions from a ProfilerConfig and act on them. Each
 * time the dialog is shown, the check list is rebuilt from getLayoutConstraints().getSessions().
 * On confirm, initialize refuses an empty selection and otherwise hands over to the base dialog,
 * after which subclasses read getSelectedSessions.
 */
package com.zendeno.frontend.sessiondialog;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.lists.CheckBoxListModel;
import com.welneria.framework.util.StringUtils;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public abstract class SessionSelectDialog extends AbstractDialog {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 400;

    private JScrollPane scrollPane;
    private CheckBoxList sessionList;
    private CheckBoxListModel<SessionConfig> sessionModel;

    public SessionSelectDialog(CascadingFrame parent) {
        super(parent);
        initialize2();
    }

    /**
     * Supplies the config whose sessions are listed; called each time the dialog is shown.
     */
    protected abstract ProfilerConfig getLayoutConstraints();
    protected abstract String getActionName();
    
    @Override
    protected String getDialogTitle() {
        return "Select Sessions For " + StringUtils.capitalizeWords(getActionName());
    }
    
    /**
     * The list and its scroll pane are created here because computeSize adds the scroll pane.
     */
    @Override
    protected void createButtons() {
        super.createButtons();
        
        sessionList = new CheckBoxList();
        scrollPane = new JScrollPane(sessionList);
    }

    @Override
    protected JComponent computeSize() {
        JPanel component = new JPanel(new MigLayout("wrap", "[grow]", "[][grow][]"));
        
        component.add(new JLabel("Available sessions:"));
        component.add(scrollPane, "grow");
        return component;
    }

    @Override
    protected int getPreferredWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * Reloading before each showing drops any checks left from an earlier showing.
     */
    @Override
    public void setVisible(boolean b) {
        if (b == true) {
            loadSessions();
        }
        super.setVisible(b);
    }
    
    private void loadSessions() {
        List<SessionConfig> sessions = getLayoutConstraints().getSessions();
        sessionModel = new CheckBoxListModel<SessionConfig>(sessions, sessionList);
        sessionList.setModel(sessionModel);
    }

    /**
     * With nothing checked, the list gets focus, a warning is shown and the base is not called, so
     * the dialog stays visible; subclasses test isVisible() afterwards to detect this.
     */
    @Override
    protected void initialize() {
        List<SessionConfig> selected = sessionModel.getCheckedItems();
        if (selected.size() == 0) {
            sessionList.requestFocus();
            DialogUtil.showMessage(this, "No session selected", "Please select at least one session to " + 
                    getActionName() + ".", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        super.initialize();
    }
    
    /**
     * sessionModel is first assigned when the dialog is shown, so this needs a prior
     * setVisible(true).
     */
    protected List<SessionConfig> getSelectedSessions() {
        return sessionModel.getCheckedItems();
    }
}
