/*
 * Lets the user bring back warning messages that were hidden. Each time the dialog becomes
 * visible, it collects every message flag in the settings store that is not shown into a checkbox
 * list. When initialize runs, it marks each checked entry as shown again and saves the
 * configuration asynchronously. createContent reads the scroll pane that createButtons creates, so
 * createButtons must run first.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.lists.CheckBoxListModel;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.HiddenMessage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class HiddenMessagesDialog extends AbstractDialog {

    private CheckBoxList hiddenList;
    private JScrollPane scrollPane;
    /**
     * Rebuilt from the settings store every time the dialog is shown, so it reflects the flags at
     * that moment; it stays null until the first show.
     */
    private CheckBoxListModel<HiddenMessage> hiddenMessageModel;

    public HiddenMessagesDialog(StackedDialog parent) {
        super(parent);
        initDialog();
    }

    @Override
    protected String getDialogTitle() {
        return "Show Hidden Messages";
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        hiddenList = new CheckBoxList();
        scrollPane = new JScrollPane(hiddenList);
    }

    @Override
    protected JComponent createContent() {
        // One growing column; the second row grows so the list takes all spare height.
        JPanel content = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));

        content.add(new JLabel("Show selected hidden messages in the future:"), "split 2");
        content.add(new ComponentGroup(
                "Warning messages can be disabled by clicking the "
                        + "<tt>Don't show this dialog again</tt> checkbox in the warning dialog."
                        + "<p>To enable these warning messages again, select them below and exit the "
                        + "dialog with the OK button.</p>", scrollPane));

        content.add(scrollPane, "grow");

        return content;
    }

    @Override
    protected int getBaseWidth() {
        return 400;
    }

    @Override
    protected int getBaseHeight() {
        return 300;
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Only checked items change and unchecked ones stay hidden; the items in the model are the
        // flag objects taken straight from the settings store's map.
        for (HiddenMessage f : hiddenMessageModel.getCheckedItems()) {
            f.setShown(true);
        }

        ProfilerConfig.getInstance().saveAsync();
    }

    @Override
    public void setVisible(boolean b) {
        // Rebuilding before showing means a message hidden since the last opening appears in the
        // list.
        if (b) {
            getLayoutConstraints();
        }
        super.setVisible(b);
    }

    /**
     * Filters the store's message flags down to the ones not shown and installs a fresh model on
     * the existing list; e.g. flag A shown and flag B hidden give a list holding only B.
     */
    private void getLayoutConstraints() {
        List<HiddenMessage> data = new ArrayList<HiddenMessage>();
        for (HiddenMessage f : ProfilerConfig.getInstance().getSettingsStore().getMessageFlags().values()) {
            if (!f.isShown()) {
                data.add(f);
            }
        }
        hiddenMessageModel = new CheckBoxListModel<HiddenMessage>(data, hiddenList);
        hiddenList.setModel(hiddenMessageModel);
    }

}
