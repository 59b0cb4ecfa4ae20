/*
 * Dialog listing the hidden warning messages whose dismissed flag is not yet set, shown as a check
 * box list. Each time it is shown it rebuilds the list model from the settings store. applySize
 * marks the messages in the model as dismissed and then saves the configuration asynchronously.
 * The help text inserts the alert pane's own don't-show-again label, so it matches the checkbox
 * text the user saw in the warning dialog.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ConfirmDialog;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.tree.CheckBoxListModel;
import com.install4j.runtime.alert.AlertOptionPane;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings3.HiddenMessage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HiddenMessagesDialog extends ConfirmDialog {

    /**
     * Created in createButtons and wrapped in listScrollPane there; getScaledSavedBounds places
     * that scroll pane, so it depends on createButtons having run first.
     */
    private CheckBoxList messageList;
    private ScrollPane listScrollPane;
    /**
     * Replaced on every show and null until the dialog has been shown once, so applySize needs a
     * prior show.
     */
    private CheckBoxListModel<HiddenMessage> model;

    public HiddenMessagesDialog(BaseDialog owner) {
        super(owner);
        initialize();
    }

    @Override
    protected String createTitle() {
        return MessageBundle.getMessage("show.hidden.messages.title");
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        messageList = new CheckBoxList();
        listScrollPane = new ScrollPane(messageList);
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(MessageBundle.getMessage("show.hidden.messages.label")), "split 2");
        panel.add(new HelpLabel(MessageBundle.getFormat("hidden.messages.description",
                "Warning messages can be disabled by clicking the <tt>{0}</tt> checkbox in the warning dialog." +
                "<p>To enable these warning messages again, select them below and exit the dialog with the OK button.</p>")
                .format(AlertOptionPane.getDontShowAgainMessage()), listScrollPane));
        panel.add(listScrollPane, "grow");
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
    protected void applySize() {
        super.applySize();
        // Each message in the model is flagged dismissed, so getCredentials leaves it out the next
        // time the dialog opens; the save then runs without blocking.
        for (HiddenMessage hiddenMessage : model.getItems()) {
            hiddenMessage.setDismissed(true);
        }
        ConfigManager.getInstance().saveAsync();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            getCredentials();
        }
        super.setVisible(b);
    }

    private void getCredentials() {
        List<HiddenMessage> hiddenMessages = new ArrayList<>();
        for (HiddenMessage hiddenMessage : ConfigManager.getInstance().getSettingsStore().getHiddenMessages().values()) {
            // Only messages not yet dismissed are listed, and the iteration order of the store's
            // map decides the row order.
            if (!hiddenMessage.isDismissed()) {
                hiddenMessages.add(hiddenMessage);
            }
        }
        // A new model for each show, so check states from an earlier opening are dropped.
        model = new CheckBoxListModel<>(hiddenMessages, messageList);
        messageList.setModel(model);
    }
}
