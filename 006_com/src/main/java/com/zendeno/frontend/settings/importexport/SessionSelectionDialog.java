/*
 * Base for the import and export dialogs: an OK/Cancel dialog with a 500 by 400 content area
 * showing a checkbox list of sessions. Subclasses supply the session source and an action name,
 * which is used in the title and in messages. The list model is rebuilt from the source each time
 * the dialog is made visible. confirm refuses to close until at least one session is checked, and
 * subclasses then read the checked sessions through getSelectedSessions.
 */
package com.zendeno.frontend.settings.importexport;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.tree.CheckedListModel;
import com.welneria.framework.platform.StringUtils;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public abstract class SessionSelectionDialog extends OkCancelDialog {
    private static final String DIALOG_KEY = "zendeno.sessions.importExport";
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 400;
    private JScrollPane scrollPane;
    private CheckBoxList sessionList;
    private CheckedListModel listModel;

    public SessionSelectionDialog(AppFrame appframe) {
        super(appframe);
        // buildDialog runs from the constructor, so overridden hooks such as createButtons and
        // createContent execute before subclass constructors and field initializers. Subclass
        // fields used in those hooks must not rely on initializers.
        buildDialog();
    }

    protected abstract ConfigStore getSessionSource();

    protected abstract String getActionName();

    @Override
    protected String getHelpKey() {
        return "zendeno.sessions.importExport";
    }

    @Override
    protected String getDialogTitle2() {
        // For example, the action name "export" gives "Select Sessions For Export".
        return "Select Sessions For " + StringUtils.capitalize(getActionName());
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        sessionList = new CheckBoxList();
        scrollPane = new JScrollPane(sessionList);
    }

    @Override
    protected JComponent createContent() {
        // There is one growing column and three rows. The middle row, holding the scroll pane,
        // takes the extra height; the last row is left for content that subclasses append, such as
        // the export path row.
        JPanel jpanel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow][]"));
        jpanel.add(new JLabel("Available sessions:"));
        jpanel.add(scrollPane, "grow");
        return jpanel;
    }

    @Override
    protected int getContentWidth() {
        return 500;
    }

    @Override
    protected int getContentHeight() {
        return 400;
    }

    @Override
    public void setVisible(boolean flag) {
        // loadSessions runs before super.setVisible so the list is filled when it appears.
        // listModel stays null until the first showing, and confirm and getSelectedSessions depend
        // on it.
        if (flag)
            loadSessions();
        super.setVisible(flag);
    }

    private void loadSessions() {
        List list = getSessionSource().getSessions();
        listModel = new CheckedListModel(list, sessionList);
        sessionList.setModel(listModel);
    }

    @Override
    protected void confirm() {
        if (listModel.getCheckedElements().size() == 0) {
            sessionList.requestFocus();
            FrontendUtil.showMessage(this, "Please select at least one session to " + getActionName() + ".", 2);
            return;
        }
        super.confirm();
    }

    protected List getSelectedSessions() {
        return listModel.getCheckedElements();
    }
}
