/*
 * Pairs a JSlider with an editable JTextField to edit one number, integer or decimal, between
 * minValue and maxValue. The slider works in integer steps: a value is shifted by minValue and
 * multiplied by scale, and toPixel and toValue convert between the two. Slider moves reach the
 * text through SliderChangeListener and updateText. Text confirmed with Enter, or read through
 * getValue, goes back to the slider through commitText, which can widen the range when
 * allowBelowMin or allowAboveMax is set. setRange rebuilds the slider maximum and the two end
 * labels on every call.
 */
package app.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class NumberSliderField extends JPanel {

  /**
   * Integer constructors pass precision 0, so scale stays 1 and one slider step is one unit.
   */
  public NumberSliderField(int min, int max, int value) {
    this.initialize(min, max, value, 0, true);
  }

  /**
   * Runs after initialize, so these preferred widths replace the 100-pixel slider width set there
   * while keeping the preferred heights.
   */
  public NumberSliderField(int min, int max, int value, int sliderPref, int fieldPref) {
    this.initialize(min, max, value, 0, true);
    this.slider.setPreferredSize(new Dimension(sliderPref,
        this.slider.getPreferredSize().height));
    this.textField.setPreferredSize(new Dimension(fieldPref,
        this.textField.getPreferredSize().height));
  }

  public NumberSliderField(double min, double max, double initial, int precision) {
    this.initialize(min, max, initial, precision, false);
  }

  /**
   * Defaults the precision to 2, so with PropertyMap.MODE 0 the scale is 100 and the slider moves
   * in steps of 0.01.
   */
  public NumberSliderField(double min, double max, double initial, int sliderPref, int fieldPref) {
    this(min, max, initial, sliderPref, fieldPref, 2);
  }

  public NumberSliderField(double min, double max, double initial, int sliderPref, int fieldPref,
      int precision) {
    this.initialize(min, max, initial, precision, false);
    this.slider.setPreferredSize(new Dimension(sliderPref,
        this.slider.getPreferredSize().height));
    this.textField.setPreferredSize(new Dimension(fieldPref,
        this.textField.getPreferredSize().height));
  }

  public void setAllowBelowMin(boolean allow) {
    this.allowBelowMin = allow;
  }

  public void setAllowAboveMax(boolean allow) {
    this.allowAboveMax = allow;
  }

  /**
   * setRange is rerun with the current value so the new label flag reaches the slider.
   */
  public void setShowLabels(boolean showLabelsArg) {
    this.showLabels = showLabelsArg;
    this.setRange(this.minValue, this.maxValue, this.toValue(this.slider.getValue()));
  }

  /**
   * Pending text is committed first, so a typed value counts even without Enter; invalid text is
   * replaced by the slider's value.
   */
  public double getValue() {
    this.commitText();
    return this.toValue(this.slider.getValue());
  }

  public int getIntValue() {
    return (int)this.getValue();
  }

  public Object getNumber() {
    return this.integerValued ? (Object)new Integer(this.getIntValue()) : (Object)new Double(this.getValue());
  }

  public void setValue(double newValue) {
    this.setRange(this.minValue, this.maxValue, newValue);
  }

  public void setValue(int newValue) {
    this.setValue((double)newValue);
  }

  public JTextField getTextField() {
    return this.textField;
  }

  public JSlider getSlider() {
    return this.slider;
  }

  /**
   * scale must be set before setRange, which uses it for every conversion. With PropertyMap.MODE 0
   * the loop yields 10 to the power of precision.
   */
  private void initialize(double min, double max, double initial, int precision,
      boolean integerType) {
    this.integerValued = integerType;
    this.scale = 1;
    for (int i = 0; i < precision; ++i) {
      this.scale *= 10;
      if (PropertyMap.MODE != 0) {
        break;
      }
    }
    this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    // -- Slider setup ----------------------------------------------------

    this.slider = new JSlider();
    this.setRange(min, max, initial);

    // The listener is added only after setRange, so the value change there cannot reach updateText
    // before textField exists.
    this.slider.addChangeListener(new SliderChangeListener());

    this.textField = new JTextField(4);
    // Caps the field height at 28 so BoxLayout does not stretch it vertically.
    Dimension textFieldSize = new Dimension(500, 28);
    this.textField.setMaximumSize(textFieldSize);
    Dimension sliderSize = this.slider.getPreferredSize();
    sliderSize.width = 100;
    this.slider.setPreferredSize(sliderSize);

    this.updateText();
    this.textField.setEditable(true);
    this.textField.addActionListener(new TextActionListener());

    // Glue above and below centres the text field vertically beside the slider.
    Box textFieldBox = new Box(BoxLayout.Y_AXIS);
    textFieldBox.add(Box.createGlue());
    textFieldBox.add(this.textField);
    textFieldBox.add(Box.createGlue());

    this.add(this.slider);
    this.add(Box.createHorizontalStrut(10));
    this.add(textFieldBox);

  }

  /**
   * Example: with minValue 1.5 and scale 100, the value 2.25 gives 225 - 150 = 75. The cast
   * truncates, so fractions smaller than one step are dropped.
   */
  int toPixel(double value) {
    return (int)(value * this.scale - this.scale * this.minValue);
  }

  /**
   * Inverse of toPixel: pixel 75 with scale 100 and minValue 1.5 gives 0.75 + 1.5 = 2.25. setRange
   * always sets minPixel to 0, so its term adds nothing.
   */
  double toValue(int pixel) {
    return pixel / this.scale + this.minValue - this.minPixel / this.scale;
  }

  /**
   * Only the slider maximum moves; the minimum stays at JSlider's default 0, matching minPixel.
   * Example: min 0, max 5 and scale 100 give a maximum of 500. Integer fields label the ends "0"
   * and "5"; others use the double text "0.0" and "5.0". The labels are keyed by Integer, as
   * setLabelTable expects.
   */
  void setRange(double minValue, double maxValue, double initial) {
    this.maxValue = maxValue;
    this.minValue = minValue;

    this.maxPixel = (maxValue - minValue) * this.scale;
    this.minPixel = 0;

    this.slider.setPaintLabels(this.showLabels);
    Hashtable ht = new Hashtable(5);
    if (this.integerValued) {
      ht.put(new Integer((int)this.minPixel),
          new JLabel("" + (int)minValue, SwingConstants.RIGHT));
      ht.put(new Integer((int)this.maxPixel),
          new JLabel("" + (int)maxValue, SwingConstants.LEFT));
      if (PropertyMap.MODE == 0) {
        this.slider.setMaximum((int)this.maxPixel);
        this.slider.setValue(this.toPixel(initial));
        this.slider.setLabelTable(ht);
        return;
      }
    }
    ht.put(new Integer((int)this.minPixel),
        new JLabel("" + minValue, SwingConstants.RIGHT));
    ht.put(new Integer((int)this.maxPixel),
        new JLabel("" + maxValue, SwingConstants.LEFT));
    this.slider.setMaximum((int)this.maxPixel);
    this.slider.setValue(this.toPixel(initial));
    this.slider.setLabelTable(ht);
  }

  /**
   * Integer fields parse with parseInt, so "2.5" fails, and any parse failure reverts the text.
   * With PropertyMap.MODE 0, a value below minValue widens the range down to it when allowBelowMin
   * is set, and otherwise the text reverts to the slider's value. Values above maxValue are
   * handled the same way.
   */
  void commitText() {
    String str = this.textField.getText();
    double value = this.toValue(this.slider.getValue());
    try {
      if (this.integerValued) {
        value = Integer.parseInt(str);
        if (PropertyMap.MODE != 0) {
          value = Double.parseDouble(str);
        }
      } else {
        value = Double.parseDouble(str);
      }
      if (value < this.minValue) {
        if (this.allowBelowMin) {
          this.setRange(value, this.maxValue, value);
          if (PropertyMap.MODE == 0) {
            return;
          }
        }
        this.updateText();
        if (PropertyMap.MODE == 0) {
          return;
        }
      }
      if (value > this.maxValue) {
        if (this.allowAboveMax) {
          this.setRange(this.minValue, value, value);
          if (PropertyMap.MODE == 0) {
            return;
          }
        }
        this.updateText();
        if (PropertyMap.MODE == 0) {
          return;
        }
      }
      // An in-range value moves the slider; if the position changes, SliderChangeListener rewrites
      // the text in rounded form.
      this.slider.setValue(this.toPixel(value));
    } catch (Exception ignore) {
      this.updateText();
    }
  }

  void updateText() {
    double x = this.toValue(this.slider.getValue());
    // Rounds to the step size: with scale 100, 2.2499999 becomes 2.25. Integer fields then drop
    // any fraction.
    x = (double)Math.round(x * this.scale) / this.scale;
    if (this.integerValued) {
      this.textField.setText("" + (int)x);
      if (PropertyMap.MODE == 0) {
        this.setEmpty(false);
        return;
      }
    }
    this.textField.setText("" + x);
    this.setEmpty(false);
  }

  public boolean isEmpty() {
    return this.empty;
  }

  /**
   * Empty shows blank text on PropertyMap.FALLBACK_COLOR. updateText always resets empty to false,
   * so any slider move or commit leaves this state.
   */
  public void setEmpty(boolean empty) {
    this.empty = empty;
    if (this.empty) {
      this.textField.setText("");
      this.textField.setBackground(PropertyMap.FALLBACK_COLOR);
      if (PropertyMap.MODE == 0) {
        return;
      }
    }
    this.textField.setBackground(Color.white);
  }

  /**
   * Checks slider and textField for null, then greys or restores the end labels that setRange
   * placed in the slider's label table.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (this.slider != null) {
      this.slider.setEnabled(enabled);
      Color labelColor = UiDefaults.getColor(enabled ? "Label.foreground"
          : "Label.disabledForeground");
      java.util.Dictionary labelMap = this.slider.getLabelTable();
      if (labelMap != null) {
        java.util.Enumeration keys = labelMap.keys();
        while (keys.hasMoreElements()) {
          Object label = labelMap.get(keys.nextElement());
          if (PropertyMap.MODE != 0) {
            return;
          }
          if (label instanceof JComponent) {
            ((JComponent)label).setForeground(labelColor);
            if (PropertyMap.MODE != 0) {
              break;
            }
          }
        }
      }
    }
    if (this.textField != null) {
      this.textField.setEnabled(enabled);
    }
  }

  public void setBackground(Color color) {
    super.setBackground(color);
    if (this.slider != null) {
      this.slider.setBackground(color);
    }
  }

  /**
   * slider and textField are created in initialize. scale is the number of slider steps per unit.
   */
  JSlider slider;
  JTextField textField;
  double minValue;
  double maxValue;
  /**
   * minPixel is 0 after setRange. maxPixel is the slider maximum held as a double.
   */
  double minPixel;
  double maxPixel;
  double scale;
  /**
   * Let commitText move a range end out to a typed value instead of rejecting it.
   */
  boolean allowAboveMax;
  boolean allowBelowMin;
  boolean integerValued;
  boolean showLabels = true;
  boolean empty;

  class SliderChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      NumberSliderField.this.updateText();
    }
  }

  class TextActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      NumberSliderField.this.commitText();
    }
  }

}
