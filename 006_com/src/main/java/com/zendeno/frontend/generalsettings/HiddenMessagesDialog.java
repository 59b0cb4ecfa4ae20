/*
 * Dialog that lists message flags that are currently disabled and lets the user pick which of them
 * to show again. Each time it is made visible it rebuilds a CheckedListModel from the flags in the
 * shared GeneralSettings store. Its cancel handler re-enables every checked flag and then saves
 * the configuration. The list and its scroll pane are created in createButtons, and createContent
 * adds that scroll pane.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.tree.CheckedListModel;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.MessageSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class HiddenMessagesDialog extends OkCancelDialog {
    private static final String helpTopic = "zendeno.generalSettings.misc";

    private CheckBoxList messageList;
    private JScrollPane scrollPane;
    private CheckedListModel messageModel;

    public HiddenMessagesDialog(AppDialog parent) {
        super(parent);

        buildDialog();
    }

    @Override
    protected String getHelpKey() {
        return helpTopic;
    }

    @Override
    protected String getDialogTitle2() {
        return "Show Hidden Messages";
    }

    /**
     * Besides the superclass buttons, this creates the check box list and its scroll pane, which
     * createContent adds to the layout.
     */
    @Override
    protected void createButtons() {
        super.createButtons();
        messageList = new CheckBoxList();
        scrollPane = new JScrollPane(messageList);
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel("Show selected hidden messages in the future:"));
        panel.add(scrollPane, "grow");
        return panel;
    }

    @Override
    protected int getContentWidth() {
        return 400;
    }

    @Override
    protected int getContentHeight() {
        return 300;
    }

    /**
     * The superclass cancel runs first. Then every checked flag is set enabled and the whole
     * configuration is saved, so the changes persist. With nothing checked, only the save happens.
     */
    @Override
    protected void cancel() {
        super.cancel();
        for (MessageSetting messageFlag : (List<MessageSetting>)messageModel.getCheckedElements()) {
            messageFlag.setEnabled(true);
        }
        ConfigStore.getInstance().saveDefault();
    }

    @Override
    public void setVisible(boolean b) {
        // Rebuilt only when showing, so the list reflects flags hidden since the last time the
        // dialog was open. Hiding it leaves the model untouched.
        if (b) populateMessages();
        super.setVisible(b);
    }

    private void populateMessages() {
        List<MessageSetting> list = new ArrayList<MessageSetting>();
        for (MessageSetting messageFlag : (Collection<MessageSetting>) ConfigStore.getInstance().getOptionsStore().getMessageFlags().values()) {
            if (!messageFlag.isEnabled())
                list.add(messageFlag);
        }
        // A fresh model replaces the old one each time, so earlier check marks are not carried
        // over.
        messageModel = new CheckedListModel(list, messageList);
        messageList.setModel(messageModel);
    }
}
