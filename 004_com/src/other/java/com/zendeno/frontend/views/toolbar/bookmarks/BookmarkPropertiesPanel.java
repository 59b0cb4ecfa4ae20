/*
 * A form panel for a bookmark's description, color choice and dashed-line flag. Two radio buttons
 * choose between the default and a custom color. The color chooser is enabled only while custom is
 * selected, and this is kept in step both when the user clicks a radio button and when
 * setCustomColor is called. Getters read the widgets directly, so values reflect the form at the
 * time of the call.
 */
package com.zendeno.frontend.views.toolbar.bookmarks;

import com.welneria.framework.gui.ColorComboBox;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.forms.base.RendererComponent;
import com.jidesoft.combobox.ColorExComboBox;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class BookmarkPropertiesPanel extends RendererComponent implements ActionListener
{
  private JTextField descriptionField;
  private RadioButtonGroup<ColorType> colorTypeSelector;
  private ColorExComboBox colorChooser;
  private JCheckBox dashedCheckBox;

  /**
   * Choices of the radio group; each label is looked up once when the enum is initialized, and
   * toString returns it so the choice shows the localized text.
   */
  private enum ColorType
  {
    DEFAULT(FrontendMessages.getMessage("bookmark.color.type.default")),
    CUSTOM(FrontendMessages.getMessage("bookmark.color.type.custom"));

    private String label;

    private ColorType(String label)
    {
      this.label = label;
    }

    @Override
    public String toString()
    {
      return label;
    }
  }

  public BookmarkPropertiesPanel(RendererComponent parent)
  {
    super(parent);
    buildFields();
    layoutFields();
    bindListeners();
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();

    // Only events from the radio group's buttons affect the chooser.
    if (colorTypeSelector.contains(source))
    {
      updateColorEnabled();
    }
  }

  public void focusDescription()
  {
    descriptionField.requestFocus();
  }

  public String getDescription()
  {
    // Trimmed, so " note " is returned as "note".
    return descriptionField.getText().trim();
  }

  public void setDescription(String description)
  {
    descriptionField.setText(description);
  }

  public boolean isCustomColor()
  {
    return colorTypeSelector.getSelectedValue() == ColorType.CUSTOM;
  }

  public void setCustomColor(boolean customColor)
  {
    colorTypeSelector.setSelectedValue(customColor ? ColorType.CUSTOM : ColorType.DEFAULT);
    // Enablement is updated here directly rather than left to an action event.
    updateColorEnabled();
  }

  public Color getColor()
  {
    // Returns the chooser's color even while the chooser is disabled.
    return colorChooser.getSelectedColor();
  }

  public void setColor(Color color)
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

  private void buildFields()
  {
    descriptionField = new JTextField();
    colorTypeSelector = new RadioButtonGroup<ColorType>(ColorType.values());
    colorChooser = new ColorComboBox();
    colorChooser.setAllowDefaultColor(false);
    dashedCheckBox = new JCheckBox(FrontendMessages.getMessage("draw.dashed.line.checkbox"));

    registerComponent(descriptionField);
    registerComponent(colorTypeSelector);
    registerComponent(colorChooser);
    registerComponent(dashedCheckBox);
  }

  private void layoutFields()
  {
    // Two columns: labels on the left and a filling, growing field column on the right.
    this.setLayout(new MigLayout("insets 0", "[][fill, grow]"));
    registerComponent(this);
    //Description
    add(registerComponent(new JLabel(FrontendMessages.getMessage("description.label"))));
    add(descriptionField, "wrap");

    //Color 
    add(registerComponent(new JLabel(FrontendMessages.getMessage("color.label"))));
    add(colorTypeSelector.getButton(ColorType.DEFAULT), "wrap");
    // skip leaves the label column empty, so the custom button, chooser and checkbox line up under
    // the field column.
    add(colorTypeSelector.getButton(ColorType.CUSTOM), "skip, wrap");
    // The left gap of one radio button width lines the chooser up with the custom button's text.
    add(registerComponent(colorChooser), "skip, growx, wrap, gapleft " + UiConstants.radioButtonWidth);

    //Dash line
    add(dashedCheckBox, "skip");
  }

  private void bindListeners()
  {
    colorTypeSelector.addActionListener((ActionListener)this);
  }

  private void updateColorEnabled()
  {
    colorChooser.setEnabled(colorTypeSelector.getSelectedValue() == ColorType.CUSTOM);
  }
}
