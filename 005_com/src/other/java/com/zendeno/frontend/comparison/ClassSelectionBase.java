package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.d.display.ValueEditor;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract base step that prompts the user for a first and a second entity.
 */
public abstract class ClassSelectionBase<E, I> extends ComparisonStep {
  /**
   * Component names given to the two pickers in buildUi, so each picker can be found by name.
   */
  public static final String FIRST_CHOOSER = "firstChooser";
  public static final String SECOND_CHOOSER = "secondChooser";

  private static final String CLASS_NAME = ClassSelectionBase.class.getName();

  /**
   * Prefixes for console option and property keys; buildKey appends the entity key and "selection"
   * to them.
   */
  private static final String FIRST_KEY = "first";
  private static final String SECOND_KEY = "second";

  /**
   * When true, only the first picker is laid out, and console handling uses one key built from an
   * empty prefix.
   */
  private boolean singleMode;

  private ValueEditor<E> firstPicker;
  private ValueEditor<E> secondPicker;

  private EnumRadioButtonGroup<Relation> relationGroup;

  public enum Relation {
    SAME, DIFFERENT
  }

  /**
   * The editor whose requested value could not be resolved, or null.
   */
  private ValueEditor invalidChooser = null;

  /**
   * singleMode is assigned before initStep is called, so any step-building code run from initStep
   * sees the right mode.
   */
  protected ClassSelectionBase(ComparisonController comparison, boolean singleMode) {
    super(comparison, CLASS_NAME);

    this.singleMode = singleMode;
    initStep();
  }

  protected abstract ValueEditor<E> createPicker();

  protected abstract String getEntityKey();

  /**
   * Returning null makes setValue fall back to getDefaultValue and mark the picker as invalid.
   */
  protected abstract E resolveValue(I requestedValue, ValueEditor<E> valueEditor);

  public E getFirstSelection() {
    return firstPicker.getValue();
  }

  public E getSecondSelection() {
    // With SAME selected, the second picker is ignored and the subclass value from getSameValue is
    // returned instead.
    if (relationGroup.isSelected(Relation.SAME)) {
      return getSameValue();
    }

    return secondPicker.getValue();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Clicks on the relation radio buttons only toggle the second picker's enabled state; all
    // other events go to the superclass handler.
    if (relationGroup.containsSource(source)) {
      updateSecondEnabled();
    } else {
      super.actionPerformed(e);
    }
  }

  @Override
  public void reset() {
    // Clearing the flag lets validation pass again after a value that could not be resolved.
    invalidChooser = null;
    super.reset();
  }

  protected abstract String getDifferentLabel();

  protected abstract String getHeading();

  protected abstract String getNoChoiceError();

  protected abstract String getDifferentRequiredError();

  protected abstract String getMissingSameError();

  protected abstract String getIndexText();

  protected abstract String getConsolePrompt();

  /**
   * Returns the value used for the second selection when {@link Relation#SAME} is selected.
   */
  protected abstract E getSameValue();

  @Override
  public String getStepTitle() {
    return getIndexText();
  }

  // Console support

  /**
   * Value that is set when a requested value cannot be resolved.
   */
  protected abstract E getDefaultValue();

  public void addConsoleOptions(List<CliOption> options) {
    // Single mode yields one option, keyed only by entity key plus "selection"; otherwise there
    // are two options with the first and second prefixes.
    if (singleMode) {
      options.add(createConsoleOption(""));
    } else {
      options.add(createConsoleOption(FIRST_KEY));
      options.add(createConsoleOption(SECOND_KEY));
    }
  }

  public boolean loadProperties(Properties props) {
    if (singleMode) {
      // A missing property arrives as null and is handed to loadValue, whose result decides
      // success.
      String value = props.getProperty(buildKey(""), null);
      if (!loadValue(value, getFirstPicker())) {
        return false;
      }
    }
    else {
      String value1 = props.getProperty(buildKey(FIRST_KEY), null);
      String value2 = props.getProperty(buildKey(SECOND_KEY), null);

      // Both values are given, so the second one is chosen separately.
      relationGroup.setSelected(Relation.DIFFERENT);

      // Because DIFFERENT is selected before loading, getSecondSelection reads the second picker.
      // The || stops at the first failing loadValue, so the second value is not loaded when the
      // first fails.
      if (!loadValue(value1, getFirstPicker()) || !loadValue(value2, getSecondPicker())) {
        return false;
      }
    }
    return true;
  }

  protected abstract boolean loadValue(String value, ValueEditor<E> picker);

  protected abstract boolean hasAlternatives();

  protected boolean isSingle() {
    return singleMode;
  }

  private CliOption createConsoleOption(String first) {
    return new CliOption(buildKey(first), buildConsoleText(first));
  }

  private String buildConsoleText(String first) {
    StringBuffer buf = new StringBuffer();
    buf.append(getConsolePrompt());

    // Only the second key's text gets the extra note naming the first key; subclasses can then
    // append more through appendConsoleText.
    if (first.equals(SECOND_KEY)) {
      buf.append(" ").append(SnapshotMessages.getString("same.snapshot.entity.selection.console", new Object[]{buildKey(FIRST_KEY)}));
    }

    appendConsoleText(buf);
    return buf.toString();
  }

  protected void appendConsoleText(StringBuffer buf) {}

  /**
   * The key is prefix, then entity key, then "selection"; for example, prefix "first" with entity
   * key "class" gives "firstclassselection".
   */
  private String buildKey(String key) {
    StringBuilder buf = new StringBuilder();
    buf.append(key);
    buf.append(getEntityKey());
    buf.append("selection");
    return buf.toString();
  }

  protected ValueEditor<E> getFirstPicker() {
    return firstPicker;
  }

  protected ValueEditor<E> getSecondPicker() {
    return secondPicker;
  }

  /**
   * Turns the radio buttons and both pickers on or off together.
   */
  protected void setChoosersEnabled(boolean enabled) {
    relationGroup.setEnabled(enabled);
    firstPicker.getComponent().setEnabled(enabled);
    secondPicker.getComponent().setEnabled(enabled);
  }

  @Override
  protected NamedAction createValidator() {
    return new NamedAction(getName()) {
      @Override
      public boolean perform(PhasedDialog dialog) {
        // Validation goes through SwingUtils.callOnEdt because it reads and changes Swing
        // components; its boolean result is returned to the wizard.
        return (boolean) SwingUtils.callOnEdt(() -> validateChoice(this, dialog));
      }
    };
  }

  /**
   * Checks run in order: an unresolved value, then identical snapshots in dual mode, then SAME
   * selected and enabled with no same value. Each failure sets a message and a focus component and
   * returns false.
   */
  protected boolean validateChoice(final NamedAction action, PhasedDialog dialog) {
    if (invalidChooser != null) {
      action.setErrorMessage(getNoChoiceError());
      action.setFocusComponent(invalidChooser.getComponent());
      return false;
    }

    if (!singleMode) {
      // When both snapshots of the comparison are the same instance and SAME is selected or
      // alternatives exist, the step switches to DIFFERENT. It then lets subclasses react, enables
      // the second picker and fails, so the user picks again.
      if (hasSameSnapshots() && canPickSame()) {
        action.setErrorMessage(getDifferentRequiredError());
        action.setFocusComponent(secondPicker.getComponent());

        relationGroup.setSelected(Relation.DIFFERENT);
        onDifferentRequired();
        updateSecondEnabled();
        return false;
      }
    }

    if (relationGroup.isSelectedAndEnabled(Relation.SAME) && getSameValue() == null) {
      action.setErrorMessage(getMissingSameError());
      action.setFocusComponent(relationGroup.getButton(Relation.SAME));
      return false;
    }

    return true;
  }

  protected boolean hasSameSnapshots() {
    // This is a reference comparison, and the cast requires the step's comparison to be a
    // MemoryComparison.
    MemoryComparison comparison = (MemoryComparison) getComparison();
    return comparison.getFirstSnapshot() == comparison.getSecondSnapshot();
  }

  public boolean canPickSame() {
    // True when SAME is already selected or the subclass reports alternatives.
    return relationGroup.isSelected(Relation.SAME) || hasAlternatives();
  }

  /**
   * Called after the relation was switched to {@link Relation#DIFFERENT} because both snapshots are the same.
   */
  protected void onDifferentRequired() {
    // Subclasses may override
  }

  @Override
  protected void buildUi() {
    super.buildUi();

    // Both pickers come from the same factory method, so each call to createPicker must return a
    // new editor.
    firstPicker = createPicker();
    firstPicker.getComponent().setName(FIRST_CHOOSER);

    secondPicker = createPicker();
    secondPicker.getComponent().setName(SECOND_CHOOSER);

    relationGroup = new EnumRadioButtonGroup<Relation>(Relation.values());
    relationGroup.getButton(Relation.SAME).setText(SnapshotMessages.getString("same.as.for.first.snapshot.radio"));
    relationGroup.getButton(Relation.DIFFERENT).setText(getDifferentLabel());
  }

  @Override
  protected void refreshEnabled() {
    super.refreshEnabled();
    updateSecondEnabled();
  }

  @Override
  protected JPanel createPanel() {
    // Rows are the heading, a paragraph gap, any extra rows from getRowSpec, then the picker rows.
    // With no count given, wrap breaks after the two declared columns.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]",
            "[]para" + getRowSpec() + " []unrel[][][]"));
    panel.add(new MessageLabel(getHeading()), "growx, spanx");

    addExtras(panel);

    // Dual mode fills the grid as: first label and picker; second label and SAME button; then
    // DIFFERENT and the second picker in the right column, beside empty skipped cells.
    if (!singleMode) {
      panel.add(new JLabel(SnapshotMessages.getString("first.snapshot.label")), "gapleft " + getGapLeft());
      panel.add(firstPicker.getComponent(), "growx");
      panel.add(new JLabel(SnapshotMessages.getString("second.snapshot.label")), "gapleft " + getGapLeft());
      panel.add(relationGroup.getButton(Relation.SAME), "growx");
      panel.add(relationGroup.getButton(Relation.DIFFERENT), "skip, growx");
      panel.add(secondPicker.getComponent(), "skip, growx, gapleft " + GAP);
    }
    else {
      // Single mode shows only the first picker, spanning both columns and indented by GAP.
      panel.add(firstPicker.getComponent(), "spanx, growx, gapleft " + GAP);
    }
    return panel;
  }

  protected int getGapLeft() {
    return 0;
  }

  protected String getRowSpec() {
    return "";
  }

  protected void addExtras(JPanel panel) {

  }

  @Override
  protected void attachListeners() {
    super.attachListeners();
    relationGroup.addActionListener((ActionListener) this);
  }

  protected void updateSecondEnabled() {
    // The second picker is usable only while DIFFERENT is selected.
    secondPicker.getComponent().setEnabled(relationGroup.isSelected(Relation.DIFFERENT));
  }

  public void setFirstValue(I value) {
    setValue(value, firstPicker);
  }

  public void setSecondValue(I value) {
    setValue(value, secondPicker);
  }

  private void setValue(I value, ValueEditor<E> picker) {
    // Runs through SwingLafUtils.runAndWait. A resolved value is set directly. Otherwise the
    // default value is set, and the picker is remembered as invalid only if it is enabled and no
    // picker was flagged yet, so only the first failure is reported.
    SwingLafUtils.runAndWait(() -> {
      E view = resolveValue(value, picker);
      if (view != null) {
        picker.setValue(view);
      }
      else {
        picker.setValue(getDefaultValue());
        if (picker.getComponent().isEnabled() & invalidChooser == null) {
          invalidChooser = picker;
        }
      }
    });
  }
}
