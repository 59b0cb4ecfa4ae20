/*
 * Static builders for MigLayout panels, labeled rows with a HeaderTooltip help item, and integer
 * spinners. A row's constraint string may be split at '|': the part before goes to the component's
 * cell and the part after goes to the tooltip. Spinner builders set a step size and the editor's
 * column count, and power spinners recompute the step on every arrow press so values move along
 * powers of 2 or 10. Bound-panel builders lay out an OptionGroup's items horizontally or
 * vertically.
 */
package com.welneria.framework.gui;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class SpinnerFactory {

    /**
     * Splits a row's constraint string into the component's MigLayout constraints and the
     * tooltip's constraints.
     */
    public static final char SEPARATOR = '|';

    // returns the created help tooltip
    public static HeaderTooltip addCheckBoxRow(JCheckBox checkBox, JComponent control, String constraints, JPanel panel, String help) {
        panel.add(checkBox);
        // The control's cell is split in two so the control and its tip share it. With
        // "growx|wrap", the control gets "growx,split 2" and the tip gets "wrap".
        panel.add(control, joinConstraints(getLabelPart(constraints), "split 2"));
        final HeaderTooltip tip = new HeaderTooltip(help, checkBox, control);
        panel.add(tip, getFieldPart(constraints));
        return tip;
    }

    public static HeaderTooltip addAlignedRow(JComponent comp, JPanel panel, String help) {
        // sgx puts these components in one MigLayout horizontal size group, so they share a width.
        return addLabeledRowDefault(comp, "sgx alignedComponents", panel, help);
    }

    public static HeaderTooltip addLabeledRow(JComponent comp, String rowConstraints, JPanel panel, String help) {
        // The caller's constraints are appended after a comma. Any '|' part in them still goes to
        // the tooltip.
        return addLabeledRowDefault(comp, "sgx alignedComponents" + getCommaSuffix(rowConstraints), panel, help);
    }

    public static HeaderTooltip addRow(JComponent comp, JPanel panel, String help) {
        return addLabeledRowDefault(comp, null, panel, help);
    }

    public static HeaderTooltip addLabeledRowDefault(JComponent comp, String labelConstraints, JPanel panel, String help) {
        return addLabeledRowSized(comp, labelConstraints, panel, help, 400);
    }

    public static HeaderTooltip addLabeledRowSized(JComponent comp, String labelConstraints, JPanel panel, String help, int tipWidth) {
        // With null constraints, the component gets just "split 2" and the tip gets "". With "sgx
        // alignedComponents, growx|wrap", the component gets "split 2, sgx alignedComponents,
        // growx" and the tip gets "wrap".
        panel.add(comp, "split 2" + getCommaSuffix(getLabelPart(labelConstraints)));
        final HeaderTooltip tip = new HeaderTooltip(help, tipWidth, comp);
        // The tooltip is stored on the component under this client property so other code can find
        // it from the component.
        comp.putClientProperty(GuiUtils.TOOL_TIP_HELP_LABEL_PROPERTY, tip);
        panel.add(GuiUtils.wrapWithHeader(tip, comp), getFieldPart(labelConstraints));
        return tip;
    }

    private static String getLabelPart(String constraints) {
        // A null result here is treated as empty by getCommaSuffix and joinConstraints.
        if (constraints == null) {
            return null;
        }
        // Only the first '|' splits the string. Any later ones stay in the field part.
        int separator = constraints.indexOf(SEPARATOR);
        if (separator > -1) {
            return constraints.substring(0, separator);
        } else {
            return constraints;
        }
    }

    private static String getFieldPart(String constraints) {
        if (constraints == null) {
            return "";
        }
        int separator = constraints.indexOf(SEPARATOR);
        if (separator > -1) {
            return constraints.substring(separator + 1);
        } else {
            return "";
        }
    }

    public static JPanel createVerticalPanel(String name) {
        return createOrientedPanel(name, Orientation.VERTICAL);
    }

    public static JPanel createPanel(String name) {
        return createPanelWithLayout(name, (String) null);
    }

    public static JPanel createPanelWithLayout(String name, String baseName) {
        final JPanel panel = GuiUtils.createPanel(name, baseName);
        final String defaultLayout = "insets 0, wrap";
        // One growing column, a wrap after every component, and no insets.
        panel.setLayout(new MigLayout(defaultLayout, "[grow]"));
        return panel;
    }

    public static JPanel createInsetPanel(String name, String baseName) {
        final JPanel panel = GuiUtils.createPanel(name, baseName);
        final String defaultLayout = "insets 0";
        panel.setLayout(new MigLayout(defaultLayout));
        return panel;
    }

    public static JPanel createHorizontalPanel(String name) {
        return createOrientedPanel(name, Orientation.HORIZONTAL);
    }

    public static JPanel createOrientedPanel(String name, Orientation orientation) {
        final JPanel panel = GuiUtils.createPanel(name);
        panel.setLayout(orientation.createLayout());
        return panel;
    }

    public static JSpinner createSpinner(int columns, int step, String name) {
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        return createSpinnerWithModel(columns, step, name, model);
    }

    public static JSpinner createSpinnerWithModel(int columns, int step, String name, SpinnerNumberModel model) {
        // The step is set even on a model passed in, replacing the step it had.
        model.setStepSize(step);
        JSpinner spinner = new JSpinner(model);
        spinner.setName(name);
        // A spinner with a SpinnerNumberModel gets a NumberEditor, a DefaultEditor subclass, so
        // this cast holds for the models used here.
        JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        field.setColumns(columns);
        return spinner;
    }

    public static JSpinner createDigitSpinner(int digits, String name) {
        // Binary digits give a maximum of 2^digits - 1, so 4 digits allow 15. Decimal digits give
        // 10^digits, so 3 digits allow 1000.
        return createPowerSpinnerImpl(2, digits, name);
    }

    public static JSpinner createPowerSpinner(int digits, String name) {
        return createPowerSpinnerImpl(10, digits, name);
    }

    private static JSpinner createPowerSpinnerImpl(final int power, int digits, String name) {
        // Seven editor columns and an initial step of 1, which is replaced before every arrow
        // move.
        return createSpinnerWithModel(7, 1, name, new SpinnerNumberModel() {
            {
                setMinimum(1); // for binary, never allow zero
                setMaximum((int) Math.round(Math.pow(power, digits)) - (power == 2 ? 1 : 0)); // for binary, pick 1111 rather than 10000
            }

            // While a step size is being set, nested setStepSize calls, such as one from a change
            // listener, are dropped.
            boolean adjusting;

            @Override
            public Object getNextValue() {
                // The step is recomputed from the current value before each move, so the move
                // lands on the next power.
                setStepSize(computeStep(1));
                return super.getNextValue();
            }

            @Override
            public Object getPreviousValue() {
                setStepSize(computeStep(-1));
                return super.getPreviousValue();
            }

            @Override
            public void setStepSize(Number stepSize) {
                if (!adjusting) {
                    adjusting = true;
                    try {
                        super.setStepSize(stepSize);
                    } finally {
                        adjusting = false;
                    }
                }
            }

            private double computeStep(int dir) {
                int intValue = (Integer) getValue();
                final Integer max = (Integer) getMaximum();
                // For binary, the maximum (for example 15) is treated as the next power, 16, so
                // stepping down from it reaches 8.
                if (intValue == max && power == 2) {
                    intValue++; // special case
                }
                double ratio = Math.log(intValue) / Math.log(power);
                int raisedRatio;
                // Base 10 rounds to the nearest exponent, so 50 counts as 100, while base 2 rounds
                // down, so 6 counts as 4.
                if (power > 2) {
                    raisedRatio = (int) Math.round(ratio);
                } else {
                    raisedRatio = (int) Math.floor(ratio);
                }
                final int raisedIntValue = (int) Math.pow(power, raisedRatio);
                double raisedStep = Math.abs(Math.pow(power, raisedRatio + dir) - Math.pow(power, raisedRatio));
                // Tracing base 10, value 30 stepping up: exponent 1, raised value 10, gap 90, step
                // 90 + (10 - 30) = 70, giving 100. For value 50, the exponent is 2 and the step is
                // 900 + 50 = 950, reduced below to 50, giving 100.
                double step = raisedStep + dir * (raisedIntValue - intValue);
                if (step > raisedStep) {
                    step -= raisedStep;
                }
                // hack to prevent wrap up
                if (dir == 1 && intValue + step == max + 1 || dir == -1 && intValue == max + 1) {
                    step--;
                }
                return step;
            }
        });
    }

    // adds component and labels
    public static JPanel createBoundPanel(final String name, final OptionGroup<?> optionGroup) {
        return createBoundPanel(name, optionGroup, null);
    }

    public static JPanel createBoundPanel(final String name, final OptionGroup<?> optionGroup, final String baseName) {
        return createBoundPanelOriented(name, optionGroup, Orientation.HORIZONTAL, baseName);
    }

    public static JPanel createBoundVerticalPanel(final String name, final OptionGroup<?> optionGroup) {
        return createBoundVerticalPanelNamed(name, optionGroup, null);
    }

    public static JPanel createBoundVerticalPanelNamed(final String name, final OptionGroup<?> optionGroup, final String baseName) {
        return createBoundPanelOriented(name, optionGroup, Orientation.VERTICAL, baseName);
    }

    public static JPanel createBoundPanelOriented(final String name, final OptionGroup<?> optionGroup, Orientation orientation, final String baseName) {
        final JPanel panel = GuiUtils.createPanel(name, baseName);
        // Vertical panels wrap after each item, while horizontal ones keep everything on one row.
        panel.setLayout(new MigLayout("insets 0" + (orientation == Orientation.VERTICAL ? ", wrap" : ""), "[]"));
        // The panel's name is then set to the option group's component name.
        panel.setName(optionGroup.getComponent().getName());
        if (orientation == Orientation.HORIZONTAL) {
            optionGroup.setLabel("");
        }
        String gap = orientation == Orientation.HORIZONTAL ? "gapleft unrel" : null;
        // Horizontal layouts pass "split" and an unrelated-size left gap, while vertical layouts
        // pass "" and null gaps.
        optionGroup.attachTo(panel, orientation == Orientation.HORIZONTAL ? "split" : "", gap, gap);
        return panel;
    }

    private static String getCommaSuffix(String constraints) {
        // Null or empty gives "", anything else is prefixed by ", ". For example, "growx" becomes
        // ", growx".
        return constraints == null || constraints.isEmpty() ? "" : ", " + constraints;
    }

    public static String joinConstraints(String first, String second) {
        // A null or empty first part returns second unchanged. Otherwise the two are joined with a
        // comma and no space.
        if (first == null || first.isEmpty()) {
            return second;
        }
        return first + "," + second;
    }
}
