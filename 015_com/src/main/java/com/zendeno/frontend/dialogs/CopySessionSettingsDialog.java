/*
 * Lets the user pick another session configuration and a set of settings categories to copy into
 * the configuration edited by the owning SessionSettingsDialog. createControls builds the
 * controls, createContent lays them out, and setVisible(true) refills the session picker from the
 * owner each time the dialog opens. After the dialog closes without cancel, the owner reads
 * getSourceConf and getSelectedCategories. onOkPressed refuses to close unless both are set. Every
 * checkbox change keeps Select All and Select None enabled only when pressing them would change
 * something.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.SettingsChange;
import com.zendeno.frontend.DialogUtil;

import java.awt.Component;
import java.util.EnumMap;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CopySessionSettingsDialog extends DialogBase
{
    private SessionComboBox sessionPicker;
    /**
     * EnumMap iterates in the enum's declaration order, so the checkboxes appear in that order
     * rather than in the order of SettingsChange.CATEGORIES. A category listed twice would keep
     * only its last box.
     */
    private EnumMap<SettingsChange, JCheckBox> categoryBoxes = new EnumMap<>(SettingsChange.class);
    private JButton selectAllButton;
    private JButton selectNoneButton;
    /**
     * Kept so the owner's current session configuration can be read each time this dialog is
     * opened.
     */
    private SessionSettingsDialog owner;

    public CopySessionSettingsDialog(SessionSettingsDialog owner)
    {
        super(owner);
        this.owner = owner;
        initDialog();
    }

    public SessionConfig getSourceConf()
    {
        return sessionPicker.getSelectedSession();
    }

    public Set<SettingsChange> getSelectedCategories()
    {
        // Unchecked boxes map to null and are filtered out, so the result is an empty set, not
        // null, when nothing is checked.
        return categoryBoxes.entrySet().stream()
                .map(entry -> entry.getValue().isSelected() ? entry.getKey() : null)
                .filter(category -> category != null)
                .collect(Collectors.toSet());
    }

    protected String getDialogTitle()
    {
        return "Copy Settings From Other Session";
    }

    protected int getDefaultWidth()
    {
        return 500;
    }

    protected int getDefaultHeight()
    {
        return -1;
    }

    protected void createControls()
    {
        super.createControls();

        sessionPicker = new SessionComboBox();
        for (SettingsChange category : SettingsChange.CATEGORIES)
        {
            JCheckBox box = new JCheckBox(category.toString());
            // Every check or uncheck recomputes both button states, including the ones made by the
            // Select All and Select None loops.
            box.addItemListener(event -> updateButtonStates());
            categoryBoxes.put(category, box);
        }
        selectAllButton = new JButton("Select All");
        selectNoneButton = new JButton("Select None");
    }

    protected void configureOkButton()
    {
        super.configureOkButton();
        getOkButton().setText("Copy");
        // Runs after createControls has built the buttons, so the initial state can be set here.
        // With no box checked, Select All starts enabled and Select None disabled.
        updateButtonStates();
    }

    protected void addButtonListeners()
    {
        super.addButtonListeners();

        selectAllButton.addActionListener(event ->
        {
            for (JCheckBox box : categoryBoxes.values())
            {
                box.setSelected(true);
            }
        });
        selectNoneButton.addActionListener(event ->
        {
            for (JCheckBox box : categoryBoxes.values())
            {
                box.setSelected(false);
            }
        });
    }

    public void setVisible(boolean b)
    {
        if (b)
        {
            // The picker is refilled on every show, not just once, because the owner's session
            // configuration can differ between openings.
            sessionPicker.populateSessions(owner.getSessionConf());
        }
        super.setVisible(b);
    }

    protected JComponent createContent()
    {
        // A single growing column puts the source panel above the category panel.
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        contentPanel.add(createSourcePanel());
        contentPanel.add(createCategoryPanel());
        return contentPanel;
    }

    private JPanel createSourcePanel()
    {
        JPanel sourcePanel = new JPanel(new MigLayout("insets 0", "[grow]"));
        EditorUiUtils.setTitledBorder(sourcePanel, "Source Session Configuration");
        sourcePanel.add(sessionPicker, "growx");
        return sourcePanel;
    }

    private Component createCategoryPanel()
    {
        JPanel categoryPanel = new JPanel(new MigLayout("insets 0, wrap", "[]"));
        EditorUiUtils.addTitleWithHint(categoryPanel, "Settings Categories",
                "Only session settings from the selected categories will be copied. " +
                        "You can check the tabs with the same name in the session settings dialog to see which session settings are included.");

        for (JCheckBox box : categoryBoxes.values())
        {
            categoryPanel.add(box);
        }
        // The two buttons share one row, set apart from the checkboxes by an unrelated gap.
        categoryPanel.add(selectAllButton, "newline unrel, split 2");
        categoryPanel.add(selectNoneButton);

        categoryPanel.add(new HtmlTextPane("<b>Warning:</b> All modifications " +
                "of the target session configuration will be lost."), "newline 2*para, growx");

        return categoryPanel;
    }

    /**
     * OK is refused, keeping the dialog open, unless a source session and at least one category
     * are chosen; the message type 2 is passed through to DialogUtil.showMessage unchanged.
     */
    protected void onOkPressed()
    {
        if (getSourceConf() == null)
        {
            // Focus moves to the picker so the user can choose a session right after dismissing
            // the message.
            sessionPicker.requestFocus();
            DialogUtil.showMessage(this, "No session selected",
                    "Please select a session from which settings should be copied.", 2);
            return;
        }
        if (getSelectedCategories().isEmpty())
        {
            DialogUtil.showMessage(this, "No session categories selected",
                    "Please select at least one settings category that should be copied from the source session.", 2);
            return;
        }
        super.onOkPressed();
    }

    private void updateButtonStates()
    {
        // Select All is enabled while any box is unchecked, and Select None while any box is
        // checked. With three boxes and one checked, both are enabled.
        selectAllButton.setEnabled(categoryBoxes.values().stream().anyMatch(box -> !box.isSelected()));
        selectNoneButton.setEnabled(categoryBoxes.values().stream().anyMatch(AbstractButton::isSelected));
    }
}
