/*
 * Color chooser panel that edits red, green, blue and alpha, each from 0 to 255, with a slider and
 * a spinner per channel. Any widget change builds a complete Color from one widget set and writes
 * it to the chooser's RgbaSelectionModel with setRawColor. The chooser then calls updateChooser,
 * which copies that color back into all eight widgets, so a slider and its spinner stay aligned
 * only through this round trip. The updating flag blocks the change events this copying raises
 * from being written back to the model.
 */
package app.swing.table;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RgbaChooserPanel extends AbstractColorChooserPanel
        implements ChangeListener {

  /**
   * Its selection model must be an RgbaSelectionModel, because stateChanged casts it to that type.
   */
  private final RgbaColorChooser chooser;

  /**
   * Sliders and spinners share the minValue to maxValue range. That range keeps every value they
   * report valid for the Color constructor.
   */
  protected JSlider redSlider;

  protected JSlider greenSlider;

  protected JSlider blueSlider;

  protected JSlider alphaSlider;

  protected JSpinner redSpinner;

  protected JSpinner greenSpinner;

  protected JSpinner blueSpinner;

  protected JSpinner alphaSpinner;

  private final int minValue;
  private final int maxValue;

  /**
   * True while updateChooser is pushing the model color into the widgets. Both updateChooser and
   * stateChanged check it, so those programmatic changes never write back to the model or start
   * the sync again.
   */
  private boolean updating;

  public RgbaChooserPanel(RgbaColorChooser chooser) {
    this.chooser = chooser;
    minValue = 0;
    maxValue = 255;
    updating = false;
  }

  /**
   * AbstractColorChooserPanel calls this when the panel is installed. The widgets start from the
   * chooser's selected color, so that color must be non-null by then.
   */
  protected void buildChooser() {
    String alphaString = "Alpha";
    String radString = UIManager.getString("ColorChooser.rgbRedText");
    String greenString = UIManager.getString("ColorChooser.rgbGreenText");
    String blueString = UIManager.getString("ColorChooser.rgbBlueText");

    Color color = chooser.getSelectionModel().getSelectedColor();

    // Red
    JLabel label = new JLabel(radString);
    redSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getRed());
    // Major ticks every 85 label 0, 85, 170 and 255, which splits the range into three parts.
    // Minor ticks every 17 split it into fifteen.
    redSlider.setMajorTickSpacing(85);
    redSlider.setMinorTickSpacing(17);
    redSlider.setPaintTicks(true);
    redSlider.setPaintLabels(true);
    label.setLabelFor(redSlider);
    redSpinner = new JSpinner(
            new SpinnerNumberModel(color.getRed(), minValue, maxValue, 1));
    JPanel spinPanel = new JPanel();
    // Both widgets of each channel report to this panel; neither is wired to the other directly.
    redSpinner.addChangeListener(this);

    spinPanel.add(redSpinner);

    redSlider.addChangeListener(this);
    // Look-and-feel hint asking for the track to be filled up to the thumb; a look and feel that
    // does not read it ignores it.
    redSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

    // Green
    JLabel label_2 = new JLabel(greenString);
    greenSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getGreen());
    greenSlider.setMajorTickSpacing(85);
    greenSlider.setMinorTickSpacing(17);
    greenSlider.setPaintTicks(true);
    greenSlider.setPaintLabels(true);
    label_2.setLabelFor(greenSlider);
    greenSpinner = new JSpinner(
            new SpinnerNumberModel(color.getGreen(), minValue, maxValue, 1));
    JPanel spinPanel_2 = new JPanel();
    greenSpinner.addChangeListener(this);
    spinPanel_2.add(greenSpinner);

    greenSlider.addChangeListener(this);
    greenSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

    // Blue
    JLabel label_3 = new JLabel(blueString);
    blueSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getBlue());
    blueSlider.setMajorTickSpacing(85);
    blueSlider.setMinorTickSpacing(17);
    blueSlider.setPaintTicks(true);
    blueSlider.setPaintLabels(true);
    label_3.setLabelFor(blueSlider);
    blueSpinner = new JSpinner(new SpinnerNumberModel(color.getBlue(), minValue, maxValue, 1));
    JPanel spinPanel_3 = new JPanel();
    blueSpinner.addChangeListener(this);
    spinPanel_3.add(blueSpinner);

    blueSlider.addChangeListener(this);
    blueSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

    // Alpha
    JLabel label_4 = new JLabel(alphaString);
    alphaSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, color.getAlpha());
    alphaSlider.setMajorTickSpacing(85);
    alphaSlider.setMinorTickSpacing(17);
    alphaSlider.setPaintTicks(true);
    alphaSlider.setPaintLabels(true);
    alphaSpinner = new JSpinner(
            new SpinnerNumberModel(color.getAlpha(), minValue, maxValue, 1));
    label_4.setLabelFor(alphaSlider);
    JPanel spinPanel_4 = new JPanel();
    alphaSpinner.addChangeListener(this);
    spinPanel_4.add(alphaSpinner);

    alphaSlider.addChangeListener(this);
    alphaSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);

    setLayout(new BorderLayout());
    setLayout(new GridBagLayout());
    // One constraints object is reused for every cell, so after each label the anchor is set back
    // to CENTER. Otherwise LINE_START would carry over to the slider and spinner.
    GridBagConstraints constraints = new GridBagConstraints();

    // Red
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.LINE_START;
    add(label, constraints);
    constraints.gridx = 1;
    constraints.anchor = GridBagConstraints.CENTER;
    add(redSlider, constraints);
    constraints.gridx = 2;
    add(spinPanel, constraints);

    // Green
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.LINE_START;
    add(label_2, constraints);
    constraints.gridx = 1;
    constraints.anchor = GridBagConstraints.CENTER;
    add(greenSlider, constraints);
    constraints.gridx = 2;
    add(spinPanel_2, constraints);

    // Blue
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.anchor = GridBagConstraints.LINE_START;
    add(label_3, constraints);
    constraints.gridx = 1;
    constraints.anchor = GridBagConstraints.CENTER;
    add(blueSlider, constraints);
    constraints.gridx = 2;
    add(spinPanel_3, constraints);

    // Alpha
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.anchor = GridBagConstraints.LINE_START;
    add(label_4, constraints);
    constraints.gridx = 1;
    constraints.anchor = GridBagConstraints.CENTER;
    add(alphaSlider, constraints);
    constraints.gridx = 2;
    add(spinPanel_4, constraints);
  }

  public void updateChooser() {
    // The flag is set for the whole sync, so the widget change events it raises are ignored. It
    // also makes a nested call a no-op.
    if (!updating) {
      updating = true;
      Color color = getColorFromModel();
      syncFromColor(color);
      updating = false;
    }
  }

  public String getDisplayName() {
    return "RGBA";
  }

  public int getMnemonic() {
    // Accepts either an Integer or a numeric String from the UI defaults, for example "5" gives 5.
    // Anything else, including a missing key, gives -1.
    Object o = UIManager.get("ColorChooser.rgbMnemonic");
    if (o instanceof Integer) {
      return ((Integer) o).intValue();
    }
    if (o instanceof String) {
      try {
        return Integer.parseInt((String) o);
      } catch (NumberFormatException nfe) {
        // falls through to the default
      }
    }
    return -1;
  }

  public int getDisplayedMnemonicIndex() {
    Object o = UIManager.get("ColorChooser.rgbDisplayedMnemonicIndex");
    if (o instanceof Integer) {
      return ((Integer) o).intValue();
    }
    if (o instanceof String) {
      try {
        return Integer.parseInt((String) o);
      } catch (NumberFormatException nfe) {
        // falls through to the default
      }
    }
    return -1;
  }

  public Icon getSmallDisplayIcon() {
    return null;
  }

  public Icon getLargeDisplayIcon() {
    return null;
  }

  /**
   * Only the widget set that raised the event is read. A slider event reads all four sliders, and
   * a spinner event reads all four spinners. Those values may briefly differ from the other set
   * until the model change comes back through updateChooser.
   */
  public void stateChanged(ChangeEvent ce) {
    if (ce.getSource() instanceof JSlider && !updating) {
      int alpha = alphaSlider.getValue();
      int red = redSlider.getValue();
      int green = greenSlider.getValue();
      int blue = blueSlider.getValue();
      // setRawColor is used here because RgbaSelectionModel.setSelectedColor would keep the old
      // alpha and lose the alpha edit. For example, moving the alpha slider to 100 stores (r, g,
      // b, 100).
      Color color = new Color(red, green, blue, alpha);
      ((RgbaSelectionModel) chooser.getSelectionModel()).setRawColor(color);
    }
    if (ce.getSource() instanceof JSpinner && !updating) {
      int alpha = ((Integer) alphaSpinner.getValue()).intValue();
      int red = ((Integer) redSpinner.getValue()).intValue();
      int green = ((Integer) greenSpinner.getValue()).intValue();
      int blue = ((Integer) blueSpinner.getValue()).intValue();
      Color color = new Color(red, green, blue, alpha);
      ((RgbaSelectionModel) chooser.getSelectionModel()).setRawColor(color);
    }
  }

  /**
   * Only widgets whose value differs are written, which avoids needless change events. Callers
   * must have set updating, so the events that do fire are ignored.
   */
  private void syncFromColor(Color color) {
    int red = color.getRed();
    int blue = color.getBlue();
    int green = color.getGreen();
    int alpha = color.getAlpha();
    if (redSlider.getValue() != red) {
      redSlider.setValue(red);
    }
    if (greenSlider.getValue() != green) {
      greenSlider.setValue(green);
    }
    if (blueSlider.getValue() != blue) {
      blueSlider.setValue(blue);
    }
    if (alphaSlider.getValue() != alpha) {
      alphaSlider.setValue(alpha);
    }
    if (((Integer) redSpinner.getValue()).intValue() != red) {
      redSpinner.setValue(new Integer(red));
    }
    if (((Integer) greenSpinner.getValue()).intValue() != green) {
      greenSpinner.setValue(new Integer(green));
    }
    if (((Integer) blueSpinner.getValue()).intValue() != blue) {
      blueSpinner.setValue(new Integer(blue));
    }
    if (((Integer) alphaSpinner.getValue()).intValue() != alpha) {
      alphaSpinner.setValue(new Integer(alpha));
    }
  }
}
