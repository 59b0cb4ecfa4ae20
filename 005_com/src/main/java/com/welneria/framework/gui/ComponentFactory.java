/*
 * Static helpers that build MigLayout rows, titled panels and number spinners. Row methods take a
 * constraint spec split at the first '|': the part before it goes to the component, after "split
 * 2", and the part after it goes to a HelpLabel placed in the same cell. The power spinners step
 * between neighbouring powers of 2 or 10 by recomputing the step size on each up or down request.
 */
package com.welneria.framework.gui;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ComponentFactory
{
  public static final char DIVIDER = '|';
  /**
   * The check box, component and help label share the row; the component gets the spec's leading
   * part joined with "split 2", so spec "w 80|gapleft 4" gives "w 80,split 2" for the component
   * and "gapleft 4" for the label.
   */
  public static HelpLabel addCheckBoxRow(JCheckBox checkBox, JComponent comp, String spec, JPanel panel, String tooltip)
  {
	  panel.add(checkBox);
	  panel.add(comp, joinConstraints(beforeDivider(spec), "split 2"));
	  HelpLabel helpLabel = new HelpLabel(tooltip, new JComponent[] {checkBox, comp});
	  panel.add(helpLabel, afterDivider(spec));
	  return helpLabel;
  }
  public static HelpLabel addAlignedRow(JComponent comp, String spec, JPanel panel, String tooltip)
  {
    // Prepends the shared size group, so spec "|gapleft 4" yields "split 2, sgx alignedComponents,
    // " for the component and "gapleft 4" for the label.
    return addSizedRow(comp, "sgx alignedComponents" + groupSuffix(spec), panel, tooltip);
  }
  public static HelpLabel addAlignedComponent(JComponent comp, JPanel panel, String spec)
  {
    // Here and in addSingleComponent, the third argument becomes the help label's tooltip; the
    // only layout constraint passed is the shared size group, or none.
    return addSizedRow(comp, "sgx alignedComponents", panel, spec);
  }
  public static HelpLabel addSingleComponent(JComponent comp, JPanel panel, String spec)
  {
    return addSizedRow(comp, null, panel, spec);
  }
  public static HelpLabel addSizedRow(JComponent comp, String spec, JPanel panel, String tooltip)
  {
    return addGroupedRow(comp, spec, panel, tooltip, 400);
  }
  public static HelpLabel addGroupedRow(JComponent comp, String spec, JPanel panel, String tooltip, int tooltipWidth)
  {
    panel.add(comp, "split 2" + groupSuffix(beforeDivider(spec)));
    HelpLabel label = new HelpLabel(tooltip, tooltipWidth, new JComponent[] {comp});
    // Links the label to the component through the HELP_PROPERTY client property.
    comp.putClientProperty(SwingLafUtils.HELP_PROPERTY, label);
    // The label is added with the spec's trailing part, so a spec with no '|' leaves the label
    // without constraints.
    panel.add(SwingUtils.bindEnabledState(label, comp), afterDivider(spec));
    return label;
  }
  
  private static String beforeDivider(String spec)
  {
    if (spec == null)
      return null;
    // Only the first '|' splits the spec; a spec without one goes wholly to the component, and
    // null stays null.
    int divIndex = spec.indexOf(DIVIDER);
    if (divIndex > -1)
      return spec.substring(0, divIndex);
    else
      return spec;
  }
  private static String afterDivider(String spec)
  {
    if (spec == null)
      return "";
    else
    {
      int divIndex = spec.indexOf(DIVIDER);
      if (divIndex > -1)
        return spec.substring(divIndex+1);
      else
        return "";
    }
  }
  public static JPanel createVerticalPanel(String text)
  {
    return createOrientedPanel(text, LayoutOrientation.VERTICAL);
  }
  public static JPanel createDefaultPanel(String text)
  {
    return createColumnPanel(text, (String)null);
  }
  public static JPanel createColumnPanel(String title, String tooltip)
  {
    JPanel panel = SwingLafUtils.createTitledPanel(title, tooltip);
    panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    return panel;
  }
  public static JPanel createPlainPanel(String title, String tooltip)
  {
    JPanel panel = SwingLafUtils.createTitledPanel(title, tooltip);
    panel.setLayout(new MigLayout("insets 0"));
    return panel;
  }
  public static JPanel createHorizontalPanel(String text)
  {
    return createOrientedPanel(text, LayoutOrientation.HORIZONTAL);
  }
  public static JPanel createOrientedPanel(String text, LayoutOrientation o)
  {
    JPanel panel = SwingLafUtils.createTitledPanel(text);
    panel.setLayout(o.createLayout());
    return panel;
  }
  public static JSpinner createSpinner(int columns, int stepSize, String name)
  {
    SpinnerNumberModel model = new SpinnerNumberModel();
    model.setMinimum(1);
    return configureSpinner(columns, stepSize, name, model);
  }
  public static JSpinner configureSpinner(int columns, int stepSize, String name, SpinnerNumberModel model)
  {
    model.setStepSize(stepSize);
    JSpinner spinner = new JSpinner(model);
    spinner.setName(name);
    ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(columns);
    return spinner;
  }
  public static JSpinner createBinarySpinner(int exponent, String name)
  {
    return createPowerSpinner(2, exponent, name);
  }
  public static JSpinner createDecimalSpinner(int exponent, String name)
  {
    return createPowerSpinner(10, exponent, name);
  }
  private static JSpinner createPowerSpinner(final int base, final int exponent, String name)
  {
    SpinnerNumberModel model = new SpinnerNumberModel()
    {
      {
        setMinimum(1);
        // Base 2 stops one short of the power, so exponent 8 gives 255; base 10 includes it, so
        // exponent 3 gives 1000.
        setMaximum((int) Math.round(Math.pow(base, exponent)) - (base == 2 ? 1 : 0));
      }
      @Override
      public Object getNextValue()
      {
        setStepSize(computeStep(1));
        return super.getNextValue();
      }
      @Override
      public Object getPreviousValue()
      {
        setStepSize(computeStep(-1));
        return super.getPreviousValue();
      }
      // Drops nested setStepSize calls made while super.setStepSize is still running.
      boolean adjusting;
      @Override
      public void setStepSize(Number u)
      {
        if (!adjusting)
        {
          adjusting = true;
          try
          {
            super.setStepSize(u);
          }
          finally
          {
            adjusting = false;
          }
        }
      }
      // Step size that moves the value to the neighbouring power of the base
      private double computeStep(int n)
      {
        // Base 2, value 20, n=1: power 4.32 floors to x=4, i1=16, diff=16, u=16+(16-20)=12, so the
        // next value is 32; for n=-1, diff=8 and u=8+4=12 exceeds diff, drops to 4, and gives 16.
        int i0 = ((Integer) getValue());
        int max = ((Integer) getMaximum());
        // At a base-2 maximum such as 255 the value counts as 256, so stepping down computes 128,
        // and the check below trims that to 127, landing on 128.
        if (i0 == max && base == 2)
          ++i0;
        double power = Math.log(i0) / Math.log(base);
        // Base 10 rounds the exponent, so 40 counts as near 100: stepping up gives u=900+60, which
        // exceeds diff and drops to 60, reaching 100.
        int x = base > 2 ? (int) Math.round(power) : (int) Math.floor(power);
        int i1 = (int) Math.pow(base, x);
        double e1 = Math.pow(base, x);
        double e2 = Math.pow(base, x + n);
        double diff = Math.abs(e2 - e1);
        double u = diff + n * (i1 - i0);
        if (u > diff)
          u -= diff;
        // A step up that would land on max+1 (128 to 256 with max 255) is cut by one, so the value
        // stops on the maximum.
        if (n == 1 && (i0 + u) == (max + 1) || (n == -1 && i0 == (max + 1)))
          --u;
        return u;
      }
    };
    JSpinner spinner = configureSpinner(7, 1, name, model);
    return spinner;
  }
  public static JPanel createHorizontalFieldPanel(String title, EnumRadioButtonGroup<?> g)
  {
    return createHorizontalFieldPanel(title, g, null);
  }
  public static JPanel createHorizontalFieldPanel(String title, EnumRadioButtonGroup<?> g, String tooltip)
  {
    return createFieldPanel(title, g, LayoutOrientation.HORIZONTAL, tooltip);
  }
  public static JPanel createVerticalFieldPanel(String text, EnumRadioButtonGroup<?> g)
  {
    return createVerticalFieldPanel(text, g, null);
  }
  public static JPanel createVerticalFieldPanel(String text, EnumRadioButtonGroup<?> g, String tooltip)
  {
    return createFieldPanel(text, g, LayoutOrientation.VERTICAL, tooltip);
  }
  public static JPanel createFieldPanel(String text, EnumRadioButtonGroup<?> g, LayoutOrientation o, String tooltip)
  {
    JPanel panel = SwingLafUtils.createTitledPanel(text, tooltip);
    String layoutConstraints = "insets 0" + (o == LayoutOrientation.VERTICAL ? ", wrap" : "");
    panel.setLayout(new MigLayout(layoutConstraints, "[]"));
    panel.setName(g.getKeyClass().getSimpleName());
    if (o == LayoutOrientation.HORIZONTAL)
      g.setLayoutPrefix("");
    String tfc = (o == LayoutOrientation.HORIZONTAL ? "gapleft unrel" : null);
    // Horizontal panels pass "split" and "gapleft unrel" for both trailing arguments, with the
    // layout prefix cleared; vertical panels pass empty and null and rely on the wrap constraint.
    g.addAllTo(panel, o == LayoutOrientation.HORIZONTAL ? "split" : "", tfc, tfc);
    return panel;
  }
  private static String groupSuffix(String spec)
  {
    return spec != null && !spec.isEmpty() ? ", " + spec : "";
  }
  public static String joinConstraints(String spec, String flag)
  {
    if (spec == null || spec.isEmpty())
      return flag;
    else
      return spec + "," + flag;
  }
}
