/*
 * Form for a bookmark's description, colour choice and dashed-line flag, with get and set methods
 * that BookmarkEditDialog uses to load and store a bookmark. The constructor builds, lays out and
 * wires the components in that order. The colour chooser is enabled only while the Custom radio
 * button is selected, kept in step both by the radio group's action events and by setCustomColor.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.listedit.ThemedPanel;
import com.jidesoft.combobox.ColorComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class BookmarkPropertiesPanel extends ThemedPanel implements ActionListener {

    private JTextField descriptionField;

    private RadioButtonGroup<ColorMode> colorModeGroup;

    private ColorComboBox colorChooser;

    private JCheckBox dashedLineBox;

    /**
     * Stored only to be returned by getOwnerComponent and isModal to the ThemedPanel base.
     */
    private JComponent ownerComponent;

    private boolean modal;

    public BookmarkPropertiesPanel(JComponent owner, boolean modal) {
        this.ownerComponent = owner;
        this.modal = modal;
        buildComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (colorModeGroup.isSource(source))
            updateColorEnabled();
    }

    /**
     * Moves keyboard focus to the description field; BookmarkEditDialog calls it when the
     * description is empty.
     */
    public void isSkinEnabled() {
        descriptionField.requestFocus();
    }

    public String getDescription() {
        // Trimming makes "  note " come back as "note" and whitespace-only text as empty.
        return descriptionField.getText().trim();
    }

    public void setDescription(String description) {
        descriptionField.setText(description);
    }

    public boolean isCustomColor() {
        return colorModeGroup.getSelected() == ColorMode.CUSTOM;
    }

    public void setCustomColor(boolean hasCustomColor) {
        colorModeGroup.setSelected(hasCustomColor ? ColorMode.CUSTOM : ColorMode.DEFAULT);
        // Updates the chooser directly instead of waiting for an action event from the group.
        updateColorEnabled();
    }

    public Color getColor() {
        return colorChooser.getSelectedColor();
    }

    public void setColor(Color color) {
        colorChooser.setSelectedColor(color);
    }

    public boolean isDashed() {
        return dashedLineBox.isSelected();
    }

    public void setDashed(boolean dashed) {
        dashedLineBox.setSelected(dashed);
    }

    private void buildComponents() {
        descriptionField = new JTextField();
        colorModeGroup = new RadioButtonGroup(ColorMode.values());
        colorChooser = new ColorComboBox();
        colorChooser.setAllowDefaultColor(false);
        dashedLineBox = new JCheckBox("Draw dashed line");
        styleTextField(descriptionField);
        styleRadioGroup(colorModeGroup);
        styleComponent(colorChooser);
        styleCheckBox(dashedLineBox);
    }

    private void layoutComponents() {
        // Two columns, labels then growing controls; five rows with zero gaps between rows two,
        // three and four, so the Default button, Custom button and colour chooser stack tightly.
        setLayout(new MigLayout("insets 0", "[][fill, grow]", "[][]0[]0[][]"));
        styleComponent(this);
        add(styleComponent(new JLabel("Description:")));
        add(descriptionField, "wrap");
        add(styleComponent(new JLabel("Color:")));
        add(colorModeGroup.getButton(ColorMode.DEFAULT), "wrap");
        // skip leaves the label column empty, placing this under the Default button; the chooser
        // below is further indented by Dimens.INDENT.
        add(colorModeGroup.getButton(ColorMode.CUSTOM), "skip, wrap");
        add(styleComponent(colorChooser), "skip, growx, wrap, gapleft " + Dimens.INDENT);
        add(dashedLineBox, "skip");
    }

    private void addListeners() {
        colorModeGroup.addActionListener(this);
    }

    private void updateColorEnabled() {
        colorChooser.setEnabled(colorModeGroup.getSelected() == ColorMode.CUSTOM);
    }

    @Override
    protected boolean isModal() {
        return modal;
    }

    @Override
    protected JComponent getOwnerComponent() {
        return ownerComponent;
    }

    private static enum ColorMode {

        DEFAULT("Default"),
        CUSTOM("Custom");

        private String label;

        private ColorMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // The label is what toString returns, so the constants read as Default and Custom when
            // shown as text.
            return label;
        }
    }
}
