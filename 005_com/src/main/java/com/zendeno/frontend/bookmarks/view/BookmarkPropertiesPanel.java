/*
 * Builds a form with a description field, a two-choice color-type radio group, a color chooser and
 * a dashed-line checkbox, and exposes their values through getters and setters. The constructor
 * creates the components, lays them out, then registers this panel as the radio group's listener,
 * in that order, since layout and listener wiring use the fields created first. The color chooser
 * is enabled only while the CUSTOM type is selected. updateColorEnabled keeps that true after
 * radio clicks (through actionPerformed) and after setCustomColor.
 */
package com.zendeno.frontend.bookmarks.view;

import com.welneria.framework.gui.ColorComboBox;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.tables.TransparentPanel;
import com.jidesoft.combobox.ColorExComboBox;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class BookmarkPropertiesPanel extends TransparentPanel implements ActionListener {

    /**
     * The labels are looked up once, when the enum is initialized; toString returns the localized
     * label instead of the constant name.
     */
    private enum ColorType {
        DEFAULT(CommonMessages.getString("bookmark.color.type.default")),
        CUSTOM(CommonMessages.getString("bookmark.color.type.custom"));

        private final String label;

        private ColorType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private JTextField descriptionField;
    private EnumRadioButtonGroup<ColorType> colorTypeBox;
    private ColorExComboBox colorChooser;
    private JCheckBox dashedLineBox;

    public BookmarkPropertiesPanel(TransparentPanel parent) {
        super(parent);
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // Events from any source outside the color-type group are ignored; a click on either radio
        // button re-evaluates whether the chooser is enabled.
        if (colorTypeBox.contains(source)) {
            updateColorEnabled();
        }
    }

    public void requestDescriptionFocus() {
        descriptionField.requestFocus();
    }

    public String getDescription() {
        // Leading and trailing spaces are removed, so "  note " comes back as "note" and "   " as
        // an empty string.
        return descriptionField.getText().trim();
    }

    public void setDescription(String description) {
        descriptionField.setText(description);
    }

    public boolean isCustomColor() {
        return colorTypeBox.getSelected() == ColorType.CUSTOM;
    }

    public void setCustomColor(boolean b) {
        // The boolean maps to the two enum values: true selects CUSTOM and false selects DEFAULT.
        colorTypeBox.select(b ? ColorType.CUSTOM : ColorType.DEFAULT);
        // The chooser's enabled state is set directly here instead of relying on an action event
        // from the programmatic selection.
        updateColorEnabled();
    }

    public Color getColor() {
        return colorChooser.getSelectedColor();
    }

    public void setColor(Color color) {
        colorChooser.setSelectedColor(color);
    }

    public boolean isDashedLine() {
        return dashedLineBox.isSelected();
    }

    public void setDashedLine(boolean b) {
        dashedLineBox.setSelected(b);
    }

    private void createComponents() {
        descriptionField = new JTextField();
        colorTypeBox = new EnumRadioButtonGroup<>(ColorType.values());
        colorChooser = new ColorComboBox();
        colorChooser.setAllowDefaultColor(false);
        dashedLineBox = new JCheckBox(CommonMessages.getString("draw.dashed.line.checkbox"));
        // Each control gets the transparent treatment so the panel background shows through.
        makeTextFieldTransparent(descriptionField);
        makeRadioGroupTransparent(colorTypeBox);
        makeComboBoxTransparent(colorChooser);
        makeTransparent(dashedLineBox);

    }

    private void layoutComponents() {
        // Two columns: a plain label column and a second column that fills and grows. The Color
        // label takes one row with the DEFAULT button; the rows below it use "skip" to leave the
        // label cell empty, so the CUSTOM button, the chooser and the checkbox line up in the
        // second column.
        setLayout(new MigLayout("insets 0", "[][fill, grow]"));
        makeWrapperTransparent(this);
        add(makeWrapperTransparent(new JLabel(FrontendMessages.getString("description.label"))));
        add(descriptionField, "wrap");
        add(makeWrapperTransparent(new JLabel(CommonMessages.getString("color.label"))));
        add(colorTypeBox.getButton(ColorType.DEFAULT), "wrap");
        add(colorTypeBox.getButton(ColorType.CUSTOM), "skip, wrap");
        // The left gap equal to a radio button's width indents the chooser so it sits under the
        // CUSTOM button's text rather than its circle.
        add(makeComboBoxTransparent(colorChooser), "skip, growx, wrap, gapleft " + Dimens.RADIO_BUTTON_WIDTH);
        add(dashedLineBox, "skip");
    }

    private void addListeners() {
        colorTypeBox.addActionListener(this);
    }

    private void updateColorEnabled() {
        colorChooser.setEnabled(colorTypeBox.getSelected() == ColorType.CUSTOM);
    }
}
