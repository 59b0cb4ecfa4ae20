/*
 * Dialog that lists the messages the user has hidden and lets them turn chosen ones back on. Each
 * time it is shown, it rebuilds a checkbox list model from the hidden messages in GlobalSettings.
 * Pressing OK marks the checked ones as shown and starts an asynchronous configuration save.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.CustomScrollPane;
import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.DialogOwner;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.list.CheckListModel;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.global.GlobalSettings;
import com.zendeno.config.global.HiddenMessage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HiddenMessagesDialog extends DialogBase {

    private CheckBoxList messageList;
    private CustomScrollPane scrollPane;
    /**
     * Replaced on every show, and read by onOkPressed, so OK works only after setVisible(true) has
     * built it.
     */
    private CheckListModel<HiddenMessage> listModel;

    public HiddenMessagesDialog(DialogOwner owner) {
        super(owner);
        setupDialog();
    }

    @Override
    protected String getDialogTitle() {
        return "Show Hidden Messages";
    }

    @Override
    protected void createControls() {
        super.createControls();
        messageList = new CheckBoxList();
        scrollPane = new CustomScrollPane(messageList);
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel("Show selected hidden messages in the future:"), "split 2");
        // The help button is given the scroll pane as its related component.
        panel.add(new HelpButton("Warning messages can be disabled by clicking the <tt>Don't show this dialog again</tt>"
                + " checkbox in the warning dialog.<p>To enable these warning messages again,"
                + " select them below and exit the dialog with the OK button.</p>", new JComponent[]{scrollPane}));
        panel.add(scrollPane, "grow");
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        return 400;
    }

    @Override
    protected int getDefaultHeight() {
        return 300;
    }

    @Override
    protected void onOkPressed() {
        super.onOkPressed();
        // Only checked messages change; unchecked ones stay hidden.
        for (HiddenMessage message : listModel.getCheckedItems()) {
            message.setShown(true);
        }
        ConfigManager.getInstance().saveAsync();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The list is reloaded before the base class shows the dialog, so messages re-enabled
            // earlier no longer appear.
            loadHiddenMessages();
        }
        super.setVisible(visible);
    }

    private void loadHiddenMessages() {
        List<HiddenMessage> messages = new ArrayList<>();
        GlobalSettings conf = ConfigManager.getInstance().getTelemetryConfig();
        for (HiddenMessage hiddenMessage : conf.getHiddenMessages().values()) {
            // A message is listed only while its isShown() flag is false.
            if (!hiddenMessage.isShown()) {
                messages.add(hiddenMessage);
            }
        }
        listModel = new CheckListModel<>(messages, messageList);
        messageList.setModel(listModel);
    }
}
