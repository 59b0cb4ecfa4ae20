package com.zendeno.frontend.comparison2;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.detail.ValueEditor;
import com.zendeno.frontend.view.ExportRequest;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public abstract class ComparisonSelectionPage <E,I> extends WizardPage {
    private static final String CLASS_NAME = ComparisonSelectionPage.class.getName();
    private static final String FIRST_KEY = "first";
    private static final String SECOND_KEY = "second";

    /**
     * When true, only the first chooser is laid out and just one option key is offered; the radios
     * and the second chooser are not shown.
     */
    private boolean sameAsFirst;

    // selection editors
    private ValueEditor<E> firstChooser;
    private ValueEditor<E> secondChooser;

    // standard widgets
    private JRadioButton sameRadio;
    private JRadioButton differentRadio;
    private ButtonGroup buttonGroup;
    /**
     * Set by assignValue to the first enabled editor whose input could not be resolved, and
     * cleared only by reset.
     */
    private ValueEditor unresolvedChooser = null;

    protected ComparisonSelectionPage(ComparisonType comparisonType, boolean sameAsFirst) {
        super(comparisonType, CLASS_NAME);
        this.sameAsFirst = sameAsFirst;

        init();
    }

    // abstract protected methods

    protected abstract String getSnapshotLabel(boolean pluralForm);
    protected abstract String getItemName(boolean pluralForm);

    protected abstract ValueEditor<E> createChooser();
    protected abstract E findValue(I input, ValueEditor<E> chooser);
    protected abstract boolean applyValue(String itemName, ValueEditor<E> chooser);

    protected abstract E getSameValue(); // null means: none found
    protected abstract boolean hasValue();

    protected abstract E getDefaultValue();

    // public methods

    public E getFirstValue() {
        return firstChooser.getValue();
    }

    /**
     * sameRadio starts out selected, so unless "different" is chosen this returns the derived
     * value, which may be null.
     */
    public E getSecondValue() {
        if (sameRadio.isSelected())
            return getSameValue();

        return secondChooser.getValue();
    }

    // events, initialization

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == differentRadio || source == sameRadio)
            updateSecondEnabled();
        else
            super.actionPerformed(e);
    }

    public void reset() {
        // Cleared before the superclass reset so an earlier failed lookup no longer blocks
        // validation.
        unresolvedChooser = null;
        super.reset();
    }

    public String getPageName() {
        // For example, a label of "thread" gives "Thread selection".
        return StringUtils.capitalize(getSnapshotLabel(false)) + " selection";
    }

    public void addOptions(List<NameHolder> list) {
        // The keys are built by getOptionKey. For label "thread", sameAsFirst yields one key
        // "threadselection"; otherwise there are two, "firstthreadselection" and
        // "secondthreadselection".
        if (sameAsFirst)
            list.add(createOption(""));
        else {
            list.add(createOption(FIRST_KEY));
            list.add(createOption(SECOND_KEY));
        }
    }

    public boolean loadParameters(Properties properties, ExportRequest.ExportFormat exportFormat) {
        if (sameAsFirst) {
            // A missing key reaches applyValue as null, and the subclass decides whether that
            // counts as failure.
            String first = properties.getProperty(getOptionKey(""), null);
            if (! applyValue(first, getFirstChooser()))
                return false;
        }
        else {
            String first = properties.getProperty(getOptionKey(FIRST_KEY), null);
            String second = properties.getProperty(getOptionKey(SECOND_KEY), null);

            // Switching to "different" makes getSecondValue read the second chooser rather than
            // getSameValue.
            differentRadio.setSelected(true);

            // The || short-circuits, so if the first value fails the second is never applied.
            if (! applyValue(first, getFirstChooser()) || ! applyValue(second, getSecondChooser()))
                return false;
        }

        return true;
    }

    private NameHolder createOption(String suffix) {
        return new NameHolder(getOptionKey(suffix), buildHelpText(suffix));
    }

    /**
     * The help text for the second key also names the first key it depends on. Subclasses can
     * append more text through appendHelp.
     */
    private String buildHelpText(String suffix) {
        StringBuffer sb = new StringBuffer();
        sb.append("Calculate the comparison for a specific ");
        sb.append(getItemName(false));
        sb.append('.');

        if (suffix.equals(SECOND_KEY)) {
            sb.append(" Only available if '");
            sb.append(getOptionKey(FIRST_KEY));
            sb.append("' is set. If empty, the same value as for '");
            sb.append(getOptionKey(FIRST_KEY));
            sb.append("' will be used.");
        }

        appendHelp(sb);
        return sb.toString();
    }

    protected void appendHelp(StringBuffer sb) {
    }

    /**
     * Plain concatenation with no separators: prefix, then the singular label, then "selection".
     */
    private String getOptionKey(String prefix) {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append(getSnapshotLabel(false));
        sb.append("selection");
        return sb.toString();
    }

    // getters, setters

    protected ValueEditor<E> getFirstChooser() {
        return firstChooser;
    }

    protected ValueEditor<E> getSecondChooser() {
        return secondChooser;
    }

    /**
     * Enabling also turns on the second chooser even when "same" is selected, until
     * updateSecondEnabled syncs it again.
     */
    protected void setChoosersEnabled(boolean newEnabled) {
        sameRadio.setEnabled(newEnabled);
        differentRadio.setEnabled(newEnabled);
        firstChooser.getComponent().setEnabled(newEnabled);
        secondChooser.getComponent().setEnabled(newEnabled);
    }

    // validation

    protected ValidationCheck createCheck() {
        return new ValidationCheck(getName()) {
            public boolean validate(ComparisonWizard wizard) {
                return validateSelection(this, wizard);
            }
        };
    }

    /**
     * The checks run in order: an unresolved earlier selection, then a same-file conflict, then a
     * "same" value missing from the second snapshot. The first one that fails sets the message and
     * focus and stops.
     */
    protected boolean validateSelection(ValidationCheck check, ComparisonWizard wizard) {
        String label = getSnapshotLabel(false);

        if (unresolvedChooser != null) {
            check.setMessage("The previously selected " + getSnapshotLabel(true) + " could not be found. Please check your " + label + " selection.");
            check.setFocusComponent(unresolvedChooser.getComponent());
            return false;
        }

        // Fails when both snapshots are the same file and either "same" is selected or hasValue is
        // true. The page switches to "different", calls the hook and enables the second chooser,
        // so the user can pick another value right away.
        if (! sameAsFirst && isSameFile() && hasDistinctSelection()) {
            check.setMessage("When the first and second snapshot are the same file, the " + label + " selection must be different.");
            check.setFocusComponent(secondChooser.getComponent());

            differentRadio.setSelected(true);
            onSameFileSelected();
            updateSecondEnabled();

            return false;
        }

        // The enabled check keeps a disabled radio from blocking validation.
        if (sameRadio.isEnabled() && sameRadio.isSelected() && getSameValue() == null) {
            check.setMessage("Your " + label + " selection could not be found in the second snapshot.");
            check.setFocusComponent(sameRadio);
            return false;
        }

        return true;
    }

    protected boolean isSameFile() {
        TwoSnapshotComparisonType comparisonType = (TwoSnapshotComparisonType) getComparisonType();
        // Compares the two snapshot objects by reference, not by file path.
        return comparisonType.getBaseSnapshot() == comparisonType.getSecondSnapshot();
    }

    public boolean hasDistinctSelection() {
        return sameRadio.isSelected() || hasValue();
    }

    protected void onSameFileSelected() {
    }

    // components, layout

    protected void initComponents() {
        // Both choosers come from the same factory. The ButtonGroup makes the radios mutually
        // exclusive, with "same" selected first.
        super.initComponents();

        // components
        firstChooser = createChooser();
        secondChooser = createChooser();
        sameRadio = new JRadioButton("Same as for first snapshot", true);
        differentRadio = new JRadioButton("Different " + getSnapshotLabel(false) + ":");
        buttonGroup = new ButtonGroup();

        // initialize
        buttonGroup.add(sameRadio);
        buttonGroup.add(differentRadio);
    }

    /**
     * Syncs the second chooser's enabled state with the radio each time the page is shown.
     */
    protected void onShown() {
        super.onShown();
        updateSecondEnabled();
    }

    /**
     * Without sameAsFirst, the two labels sit in column 0 on the first chooser's row and the row
     * below it. The "same" radio shares that second row, and the "different" radio and the
     * indented second chooser follow beneath.
     */
    protected void layoutComponents(GridBagConstraints c) {
        // introduction
        addText("Please choose the " + getItemName(false) + " for the comparison:\n", c);
        // hook for extra layout
        addExtraRows(c);

        // labels
        c.gridx = 0;
        c.weightx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;

        if (! sameAsFirst) {
            // getIndent shifts only the labels. It is subtracted again before the choosers are
            // placed.
            c.insets.left += getIndent();
            add(new JLabel("First snapshot:"), c);
            c.gridy++;
            add(new JLabel("Second snapshot:"), c);
            c.gridy--;
            c.insets.left -= getIndent();
        }

        // choosers
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // With no labels in sameAsFirst mode, the lone chooser is indented instead.
        if (sameAsFirst)
            c.insets.left += INDENT;
        add(firstChooser.getComponent(), c);
        if (sameAsFirst)
            c.insets.left -= INDENT;
        c.gridy++;

        if (! sameAsFirst) {
            c.fill = GridBagConstraints.NONE;
            add(sameRadio, c);
            c.gridy++;
            c.insets.top = 0;
            add(differentRadio, c);
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets.left += INDENT;
            add(secondChooser.getComponent(), c);
            c.insets.left -= INDENT;
            c.gridy++;
        }

        // Restores a full-width span for anything added after this layout.
        c.gridx = 0;
        c.gridwidth = 2; // getColumns()
    }

    protected int getIndent() {
        return 0;
    }

    protected void addExtraRows(GridBagConstraints c) {
    }

    protected void addListeners() {
        super.addListeners();

        // radio button listeners
        differentRadio.addActionListener(this);
        sameRadio.addActionListener(this);
    }

    protected int getColumns() {
        return 2;
    }

    protected String getTitle() {
        return "Choose the " + getSnapshotLabel(true) + " that should be compared";
    }

    /**
     * The second chooser is usable only while "different" is selected.
     */
    protected void updateSecondEnabled() {
        secondChooser.getComponent().setEnabled(differentRadio.isSelected());
    }

    public void setFirstValue(I input) {
        assignValue(input, firstChooser);
    }

    public void setSecondValue(I input) {
        assignValue(input, secondChooser);
    }

    /**
     * For example, if both the first and the second input fail to resolve while both editors are
     * enabled, both editors get the default value but only the first is recorded. An editor that
     * is disabled never gets recorded.
     */
    private void assignValue(I input, ValueEditor<E> editor) {
        E value = findValue(input, editor);
        if (value != null) {
            editor.setValue(value);
            return;
        }

        // fall back to the default value; the validation reports the unresolved selection
        editor.setValue(getDefaultValue());
        if (editor.getComponent().isEnabled() && unresolvedChooser == null)
            unresolvedChooser = editor;
    }
}
