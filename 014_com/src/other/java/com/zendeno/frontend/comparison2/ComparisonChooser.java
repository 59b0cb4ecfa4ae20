package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.widgets.ValueEditor;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ComparisonChooser<E,I> extends ComparisonWizardStep {
    public static final String FIRST_CHOOSER="firstChooser";
    public static final String SECOND_CHOOSER="secondChooser";

    private static final String CLASS_NAME = ComparisonChooser.class.getName();
    private static final String FIRST_KEY = "first";
    private static final String SECOND_KEY = "second";

    /**
     * Fixed at construction, this flag decides the layout, the command line options and whether
     * validate runs the same-file check.
     */
    private boolean single;
    private ValueEditor<E> firstChooser;
    private ValueEditor<E> secondChooser;
    /**
     * SAME makes getSecondValue use getSameValue and leaves the second editor disabled; DIFFERENT
     * uses the second editor's value.
     */
    private RadioButtonGroup<SnapshotChoice> sameOption;
    /**
     * Holds the first enabled editor that received a default because its value could not be
     * resolved, and blocks validate until reset.
     */
    private ValueEditor missingChooser = null;

    // Constructor ************************************************************************************************************************************************************************************************************************************************************

    protected ComparisonChooser(AbstractComparison comparison, boolean single) {
        super(comparison, CLASS_NAME);
        this.single = single;

        // single is assigned before init, so any code run by init that reads it sees the chosen
        // mode.
        init();
    }

    // Abstract methods *******************************************************************************************************************************************************************************************************************************************************

    protected abstract String getItemName(boolean plural);
    protected abstract String getItemLabel(boolean plural);
    protected abstract E getSameValue();
    protected abstract E getDefaultValue();
    protected abstract ValueEditor<E> createChooser();
    /**
     * Returns null when the input has no match, and assignValue then falls back to
     * getDefaultValue.
     */
    protected abstract E findValue(I info, ValueEditor<E> chooser);
    /**
     * Receives null when the property is absent; a false result stops applyProperties.
     */
    protected abstract boolean applyProperty(String value, ValueEditor<E> chooser);
    protected abstract boolean isDifferentAllowed();

    // Getters/setters ********************************************************************************************************************************************************************************************************************************************************

    public E getFirstValue() {
        return firstChooser.getValue();
    }
    public E getSecondValue() {
        // With SAME selected, the second editor is ignored and the result may be null, which
        // validate rejects.
        if(sameOption.isSelected(SnapshotChoice.SAME)) {
            return getSameValue();
        } else {
            return secondChooser.getValue();
        }
    }

    // Overrides **************************************************************************************************************************************************************************************************************************************************************

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Radio button clicks only need the second editor's enabled state refreshed; all other
        // events go to the base step.
        if(sameOption.contains(source)) {
            updateSecondEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void reset() {
        // Cleared before the base reset, so a value that was missing from an earlier selection no
        // longer blocks validate.
        missingChooser = null;
        super.reset();
    }

    @Override
    public String getStepTitle() {
        return StringUtils.capitalize(getItemName(false)) + " selection";
    }

    public void addCliOptions(List<CliOption> options) {
        // Single mode registers one option with an empty prefix, and two-value mode registers one
        // option per snapshot; the names come from optionName.
        if(single) {
            options.add(createOption(""));
        } else {
            options.add(createOption(FIRST_KEY));
            options.add(createOption(SECOND_KEY));
        }
    }

    public boolean applyProperties(Properties properties) {
        if(single) {
            if(!applyProperty(properties.getProperty(optionName(""), null), getFirstChooser())) {
                return false;
            }
        } else {
            String first = properties.getProperty(optionName(FIRST_KEY), null);
            String second = properties.getProperty(optionName(SECOND_KEY), null);
            // Forcing DIFFERENT first makes getSecondValue read the second editor, which the call
            // below fills.
            sameOption.select(SnapshotChoice.DIFFERENT);
            // The first failing property ends the call with false, and any later property stays
            // unapplied.
            if(!applyProperty(first, getFirstChooser())) {
                return false;
            }
            if(!applyProperty(second, getSecondChooser())) {
                return false;
            }
        }
        return true;
    }

    // Inner classes ************************************************************************************************************************************************************************************************************************************************************

    public static enum SnapshotChoice {
        SAME, DIFFERENT
    }

    // Other methods **********************************************************************************************************************************************************************************************************************************************************

    protected boolean isSingle() {
        return single;
    }

    private CliOption createOption(String key) {
        return new CliOption(optionName(key), describeOption(key));
    }

    private String describeOption(String key) {
        // For the second key the help text also names the first option, and subclasses can append
        // more text through appendDescription.
        StringBuffer buf = new StringBuffer();
        buf.append("Calculate the comparison for a specific ");
        buf.append(getItemLabel(false));
        buf.append(".");
        if(key.equals(SECOND_KEY)) {
            buf.append(" Only available if '");
            buf.append(optionName(FIRST_KEY));
            buf.append("' is set. If empty, the same value as for '");
            buf.append(optionName(FIRST_KEY));
            buf.append("' will be used.");
        }
        appendDescription(buf);
        return buf.toString();
    }

    protected void appendDescription(StringBuffer buf) {
    }

    private String optionName(String key) {
        // Parts are joined without separators. For example, with item name "thread", key "first"
        // gives "firstthreadselection" and the empty key gives "threadselection".
        StringBuilder builder = new StringBuilder();
        builder.append(key);
        builder.append(getItemName(false));
        builder.append("selection");
        return builder.toString();
    }

    protected ValueEditor<E> getFirstChooser() {
        return firstChooser;
    }

    protected ValueEditor<E> getSecondChooser() {
        return secondChooser;
    }

    protected void setChoosersEnabled(boolean enabled) {
        sameOption.setEnabled(enabled);
        firstChooser.getComponent().setEnabled(enabled);
        secondChooser.getComponent().setEnabled(enabled);
    }

    @Override
    protected NamedStep createStep() {
        return new NamedStep(getName()) {
            @Override
            public boolean canProceed(WizardPanel panel) {
                // Inside the lambda, this is the anonymous NamedStep, so validate can set its
                // error message and focus. The check runs through callOnEdt, and its result is
                // cast back to Boolean.
                return (Boolean)SwingLafUtils.callOnEdt(() -> ComparisonChooser.this.validate(this, panel));
            }
        };
    }

    protected boolean validate(NamedStep step, WizardPanel panel) {
        String noun = getItemName(false);

        // A value that could not be resolved is reported first, with focus on the editor
        // concerned.
        if(missingChooser!=null) {
            step.setErrorMessage("The previously selected "+getItemName(true)+" could not be found. Please check your "+noun+" selection.");
            step.focusOn(missingChooser.getComponent());
            return false;
        }
        if(!single) {
            // When one snapshot file sits on both sides, the two selections must differ. The step
            // switches to DIFFERENT, lets subclasses clear the second value through
            // resetDifferent, re-enables the second editor and fails.
            if(isSameFile() && isSameAsFirst()) {
                step.setErrorMessage("When the first and second snapshot are the same file, the "+noun+" selection must be different.");
                step.focusOn(secondChooser.getComponent());
                sameOption.select(SnapshotChoice.DIFFERENT);
                resetDifferent();
                updateSecondEnabled();
                return false;
            }
        }

        // A null same value means the first selection was not found in the second snapshot, so
        // proceeding is refused.
        if(sameOption.isActive(SnapshotChoice.SAME)) {
            E same = getSameValue();
            if(same==null) {
                step.setErrorMessage("Your "+noun+" selection could not be found in the second snapshot.");
                step.focusOn(sameOption.getButton(SnapshotChoice.SAME));
                return false;
            }
        }
        return true;
    }

    protected boolean isSameFile() {
        SnapshotComparison comparison = (SnapshotComparison)getComparison();
        // Compares references, so only the very same snapshot object on both sides counts as the
        // same file.
        return  comparison.getFirstSnapshot()==comparison.getSecondSnapshot();
    }

    public boolean isSameAsFirst() {
        return sameOption.isSelected(SnapshotChoice.SAME) || isDifferentAllowed();
    }

    protected void resetDifferent() {
    }

    @Override
    protected void createControls() {
        super.createControls();

        // Both editors come from the same factory method; the component names FIRST_CHOOSER and
        // SECOND_CHOOSER tell them apart.
        firstChooser = createChooser();
        firstChooser.getComponent().setName(FIRST_CHOOSER);

        secondChooser = createChooser();
        secondChooser.getComponent().setName(SECOND_CHOOSER);

        sameOption = new RadioButtonGroup<SnapshotChoice>(SnapshotChoice.values());
        sameOption.getButton(SnapshotChoice.SAME).setText("Same as for first snapshot");
        sameOption.getButton(SnapshotChoice.DIFFERENT).setText("Different "+getItemName(false)+":");
    }

    @Override
    protected void onShown() {
        super.onShown();
        // Each time the step is shown, the second editor's enabled state is synced with the radio
        // group.
        updateSecondEnabled();
    }

    @Override
    protected JPanel buildPanel() {
        // Two columns, with the second one growing and a wrap after each pair. getLayoutExtras
        // lets subclasses add row constraints after the first row's paragraph gap.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para"+getLayoutExtras()+" []unrel[][]0[]"));

        PlainTextArea editor = new PlainTextArea("Please choose the "+getItemLabel(false)+" for the comparison:");
        panel.add(editor, "growx, spanx");

        addExtraComponents(panel);

        if(!single) {
            panel.add(new JLabel("First snapshot:"), "gapleft "+getLabelGap());
            panel.add(firstChooser.getComponent(), "growx");

            panel.add(new JLabel("Second snapshot:"), "gapleft "+getLabelGap());
            panel.add(sameOption.getButton(SnapshotChoice.SAME), "growx");

            // skip leaves the label column empty, so the DIFFERENT button and the second editor
            // line up under the SAME button.
            panel.add(sameOption.getButton(SnapshotChoice.DIFFERENT), "skip, growx");
            panel.add(secondChooser.getComponent(), "skip, growx, gapleft "+gap);
        } else {
            panel.add(firstChooser.getComponent(), "spanx, growx, gapleft "+gap);
        }

        return panel;
    }

    protected int getLabelGap() {
        return 0;
    }

    protected String getLayoutExtras() {
        return "";
    }

    protected void addExtraComponents(JPanel panel) {
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        sameOption.addActionListener(this);
    }

    @Override
    protected String getDescription() {
        return "Choose the "+getItemName(true)+" that should be compared";
    }

    protected void updateSecondEnabled() {
        // The second editor accepts input only while DIFFERENT is selected.
        secondChooser.getComponent().setEnabled(sameOption.isSelected(SnapshotChoice.DIFFERENT));
    }

    public void setFirstValue(I value) {
        assignValue(value, firstChooser);
    }

    public void setSecondValue(I value) {
        // While the second editor is disabled, as it is under SAME once updateSecondEnabled has
        // run, an unresolved value here gets the default without being flagged as missing.
        assignValue(value, secondChooser);
    }

    private void assignValue(I info, ValueEditor<E> valueEditor) {
        SwingLafUtils.runOnEdt(() -> {
           E value = findValue(info, valueEditor);
            if(value != null) {
                valueEditor.setValue(value);
            } else {
                valueEditor.setValue(getDefaultValue());
                // remember the first enabled chooser whose value could not be found
                if(valueEditor.getComponent().isEnabled() && missingChooser==null) {
                    missingChooser = valueEditor;
                }
            }
        });
    }

}
