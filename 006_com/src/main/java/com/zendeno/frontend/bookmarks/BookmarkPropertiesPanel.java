/*
 * Builds the form for a bookmark's description, color mode, custom color and dashed-line flag,
 * with getters and setters that the edit dialog uses to load and save a bookmark. The constructor
 * creates the components, lays them out in a MigLayout grid, then listens to the color-mode radio
 * buttons. Each mode change enables the color chooser only in custom mode. Styling is delegated to
 * StyledPanel through isStyled and getTargetComponent.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.listedit.panels.StyledPanel;
import com.jidesoft.combobox.ColorComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class BookmarkPropertiesPanel extends StyledPanel
    implements ActionListener
{

    public BookmarkPropertiesPanel(JComponent styleComponent, boolean modal)
    {
        owner = styleComponent;
        this.modal = modal;
        // createFields must come first: layoutFields adds those fields to the panel and
        // registerListeners attaches to colorModeSelector, and both would meet null fields
        // otherwise.
        createFields();
        layoutFields();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Object source = evt.getSource();
        // Only color-mode events are handled; any other source is ignored.
        if(colorModeSelector.containsSource(source))
            updateColorChooser();
    }

    public void focusDescription()
    {
        descriptionField.requestFocus();
    }

    public String getDescription()
    {
        // Trimmed, so "  " comes back as an empty string, which the dialog treats as a missing
        // description.
        return descriptionField.getText().trim();
    }

    public void setDescription(String description)
    {
        descriptionField.setText(description);
    }

    public boolean isCustomColor()
    {
        return colorModeSelector.getSelected() == BookmarkColorMode.CUSTOM;
    }

    public void setCustomColorMode(boolean custom)
    {
        colorModeSelector.setSelected(custom ? BookmarkColorMode.CUSTOM : BookmarkColorMode.DEFAULT);
        // Calls updateColorChooser itself so the chooser's enabled state follows the mode without
        // depending on a listener event.
        updateColorChooser();
    }

    public Color getSelectedColor()
    {
        return colorChooser.getSelectedColor();
    }

    public void setSelectedColor(Color color)
    {
        colorChooser.setSelectedColor(color);
    }

    public boolean isDashed()
    {
        return dashedCheckBox.isSelected();
    }

    public void setDashed(boolean dashed)
    {
        dashedCheckBox.setSelected(dashed);
    }

    private void createFields()
    {
        descriptionField = new JTextField();
        // Builds one radio button per BookmarkColorMode value, later fetched by value in
        // layoutFields.
        colorModeSelector = new RadioButtonGroup(BookmarkColorMode.values());
        colorChooser = new ColorComboBox();
        // Turns off the combo box's default-color choice, so the user can only pick an actual
        // color.
        colorChooser.setAllowDefaultColor(false);
        dashedCheckBox = new JCheckBox("Draw dashed line");
        styleComponent(descriptionField);
        styleRadioButtons(colorModeSelector);
        styleComponent(colorChooser);
        styleComponent(dashedCheckBox);
    }

    private void layoutFields()
    {
        // Two columns, labels then growing fields; five rows for description, default radio,
        // custom radio, chooser and checkbox, with zero gaps between the radio and chooser rows so
        // they read as one group.
        setLayout(new MigLayout("insets 0", "[][fill, grow]", "[][]0[]0[][]"));
        styleComponent(this);
        add(styleComponent(new JLabel("Description:")));
        add(descriptionField, "wrap");
        add(styleComponent(new JLabel("Color:")));
        add(colorModeSelector.getButton(BookmarkColorMode.DEFAULT), "wrap");
        add(colorModeSelector.getButton(BookmarkColorMode.CUSTOM), "skip, wrap");
        // "skip" leaves the label column empty, and the left gap of one radio-button width lines
        // the chooser up with the radio text above.
        add(colorChooser, "skip, growx, wrap, gapleft " + SwingUtils.RADIO_BUTTON_WIDTH);
        add(dashedCheckBox, "skip");
    }

    private void registerListeners()
    {
        colorModeSelector.addActionListener(this);
    }

    private void updateColorChooser()
    {
        colorChooser.setEnabled(colorModeSelector.getSelected() == BookmarkColorMode.CUSTOM);
    }

    @Override
    protected boolean isStyled()
    {
        // The modal flag passed to the constructor decides whether StyledPanel styles this panel;
        // the edit dialog passes false.
        return modal;
    }

    @Override
    protected JComponent getTargetComponent()
    {
        return owner;
    }

    private JTextField descriptionField;
    private RadioButtonGroup colorModeSelector;
    private ColorComboBox colorChooser;
    private JCheckBox dashedCheckBox;
    private JComponent owner;
    private boolean modal;
}
