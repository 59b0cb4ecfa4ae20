/*
 * Dialog in which the user picks a source session configuration and a set of setting categories to
 * copy into the dialog's owner. initComponents builds the picker, one check box per
 * SessionProperty, and the select-all and select-none buttons; createContent lays them out.
 * Showing the dialog loads the owner's session into the picker. Callers read the choice through
 * getSourceSession and getSelectedCategories, and onCopy lets the base action go ahead only when a
 * source and at least one category are chosen.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlTextArea;
import com.welneria.framework.gui.Messages;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.SessionProperty;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import java.awt.Component;
import java.util.EnumMap;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CopySettingsDialog extends BaseDialog {
    private SourceSessionPanel sessionPicker;
    /**
     * One check box per SessionProperty. As an EnumMap it iterates in the enum's declaration
     * order, which sets the layout order and the iteration in getSelectedCategories.
     */
    private EnumMap<SessionProperty,JCheckBox> checkBoxes = new EnumMap<>(SessionProperty.class);
    private JButton selectAllButton;
    private JButton selectNoneButton;
    /**
     * Kept so setVisible can read the owner's current session configuration each time the dialog
     * opens.
     */
    private SessionSettingsDialog owner;

    public CopySettingsDialog(SessionSettingsDialog owner) {
        super(owner);
        this.owner = owner;
        init();
    }

    public SessionConfig getSourceSession() {
        return sessionPicker.getSession();
    }

    /**
     * Returns a new set of the properties whose boxes are ticked, or an empty set when none are;
     * onCopy rejects the empty case.
     */
    public Set<SessionProperty> getSelectedCategories() {
        return checkBoxes.entrySet().stream()
                .map(e -> e.getValue().isSelected() ? e.getKey() : null)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("copy.settings.from.session.title");
    }

    @Override
    protected int getPreferredWidth() {
        return 500;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        sessionPicker = new SourceSessionPanel();
        for (SessionProperty property : SessionProperty.ALL) {
            JCheckBox cb = new JCheckBox(property.toString());
            // Every state change of a box refreshes the enabled state of the select-all and
            // select-none buttons, including changes made by those two buttons.
            cb.addItemListener(e -> updateButtons());
            checkBoxes.put(property, cb);
        }
        selectAllButton = new JButton(FrontendMessages.getMessage("select.all.action"));
        selectNoneButton = new JButton(FrontendMessages.getMessage("select.none.action"));
    }

    @Override
    protected void initButtons() {
        super.initButtons();
        getActionButton().setText(Messages.getString("copy.action"));
        // Needs initComponents to have run first, because updateButtons reads the buttons and
        // check boxes created there.
        updateButtons();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        selectAllButton.addActionListener(e -> {
            for (JCheckBox checkBox : checkBoxes.values())
                checkBox.setSelected(true);
        });
        selectNoneButton.addActionListener(e -> {
            for (JCheckBox checkBox : checkBoxes.values())
                checkBox.setSelected(false);
        });
    }

    @Override
    public void setVisible(boolean b) {
        // Each time the dialog is shown, the picker is reset to the owner's session configuration,
        // so a choice from an earlier opening is not kept.
        if (b)
            sessionPicker.setSession(owner.getSessionConf());
        super.setVisible(b);
    }

    @Override
    protected JComponent createContent() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        contentPanel.add(createSourcePanel());
        contentPanel.add(createCategoriesPanel());
        return contentPanel;
    }

    private JPanel createSourcePanel() {
        JPanel sourcePanel = new JPanel(new MigLayout("insets 0", "[grow]"));
        SwingLafUtils.setTitledBorder(sourcePanel, FrontendMessages.getMessage("source.session.configuration.title"));
        sourcePanel.add(sessionPicker, "growx");
        return sourcePanel;
    }

    private Component createCategoriesPanel() {
        JPanel categoriesPanel = new JPanel(new MigLayout("insets 0, wrap", "[]"));
        GuiUtils.setHintBorder(
            categoriesPanel, 
            FrontendMessages.getMessage("settings.categories.title"),
            FrontendMessages.getHtml("copy.session.categories", "Only session settings from the selected categories will be copied. You can check the tabs with the same name in the session settings dialog to see which session settings are included."));
        for (JCheckBox checkBox : checkBoxes.values())
            categoriesPanel.add(checkBox);
        // The two buttons share one row after an unrelated gap; the warning then takes its own
        // full-width row after a double paragraph gap.
        categoriesPanel.add(selectAllButton, "newline unrel, split 2");
        categoriesPanel.add(selectNoneButton);
        categoriesPanel.add(new HtmlTextArea(FrontendMessages.getHtml("copy.session.overwrite.warning", "<b>Warning:</b> All modifications of the target session configuration will be lost.")), "newline 2*para, growx");
        return categoriesPanel;
    }

    @Override
    protected void onCopy() {
        // Checks run in order: a missing source focuses the picker and shows a message, then an
        // empty category set shows another message, and only otherwise does the base copy action
        // run.
        if (getSourceSession() == null) {
            sessionPicker.requestFocus();
            DialogUtil.showMessage(this, FrontendMessages.getMessage("no.session.selected.alert"), FrontendMessages.getMessage("no.session.selected.copy.message"), 2);
        } else if (getSelectedCategories().isEmpty()) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("no.session.categories.selected.alert"), FrontendMessages.getMessage("no.session.categories.selected.message"), 2);
        } else
            super.onCopy();
    }

    private void updateButtons() {
        // Select-all is enabled while any box is unticked and select-none while any is ticked;
        // with some boxes ticked and some not, both are enabled.
        selectAllButton.setEnabled(checkBoxes.values().stream().anyMatch(cb -> !cb.isSelected()));
        selectNoneButton.setEnabled(checkBoxes.values().stream().anyMatch(AbstractButton::isSelected));
    }
}
