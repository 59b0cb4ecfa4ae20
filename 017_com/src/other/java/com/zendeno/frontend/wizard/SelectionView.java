package com.zendeno.frontend.wizard;

import com.zendeno.frontend.cli.options.ParameterSource;
import com.zendeno.frontend.cli.options.ParameterEntry;
import com.zendeno.frontend.cli.options.ValueSelector;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Abstract base class for a view in which a value can be selected for the first
 * snapshot and the second snapshot. By default, the same value is selected by the
 * user for the first and the second snapshot, but it can be split.
 */
public abstract class SelectionView<Value, Key> extends ComparisonPage
{

   /**
    * Every selection view shares this class name as its page name.
    */
   private static final String CLASS_NAME = SelectionView.class.getName();
   private static final String FIRST_KEY = "first";
   private static final String SECOND_KEY = "second";

   private boolean sameForBoth;
   // Either have a single selector, or two same selectors
   private ValueSelector<Value> firstSelector;
   private ValueSelector<Value> secondSelector;
   // radio buttons if we don't have the the same for both
   private JRadioButton sameAsFirstButton;
   private JRadioButton differentButton;
   private ButtonGroup buttonGroup;

   // set to a selector if a command line parameter could not be found
   private ValueSelector pendingSelector = null;


   protected abstract String getObjectName(boolean plural);

   protected abstract String getObjectLabel(boolean plural);

   /**
    * Return a value that can be used as the selection for the second
    * snapshot if the selection for the first snapshot should be reused.
    *
    * @return The value for the second snapshot if the first snapshot value should be reused,
    * or null if this is not possible.
    */
   protected abstract Value getSameValue();

   /**
    * Return the default value to be used if a key could not be resolved to a value.
    * @return The default value to be used if a key could not be resolved to a value
    */
   protected abstract Value getDefaultValue();

   /**
    * Create a selector of the appropriate kind.
    *
    * @return A selector of the appropriate kind
    */
   protected abstract ValueSelector<Value> createSelector();

   /**
    * Resolve a key to a value.
    *
    * @param key The key to be resolved
    * @param selector The selector for which the key is resolved
    * @return The result of resolving the key to a value, or <code>null</code> if no value could be found
    */
   protected abstract Value resolveValue(Key key, ValueSelector<Value> selector);

   /**
    * Load the value for a given key.
    *
    * @param keyName The key as supplied to a command line option
    * @param selector The selector to read the value from
    * @return Whether the value could be loaded
    */
   protected abstract boolean loadValue(String keyName, ValueSelector<Value> selector);

   /**
    * Return whether always the same snapshot must be used for first and second
    * snapshot.
    *
    * @return Whether always the same snapshot must be used for first and second snapshot
    */
   protected abstract boolean isSameSnapshotRequired();

   /**
    * Return the first selection.
    *
    * @return The first selection
    */
   public Value getFirstSelection() {
      return this.firstSelector.getValue();
   }

   /**
    * Return the second selection.
    *
    * @return The second selection
    */
   public Value getSecondSelection() {
      // With "same as first" selected, the second selector is ignored and the value comes from
      // getSameValue, which may be null.
      if (this.sameAsFirstButton.isSelected()) {
         return getSameValue();
      }
      return this.secondSelector.getValue();
   }

   /**
    * sameForBoth fixes, for the page's lifetime, whether one selector or two are shown and how
    * many options are registered.
    */
   protected SelectionView(ComparisonType definition, boolean sameForBoth) {
      super(definition, CLASS_NAME);
      this.sameForBoth = sameForBoth;
      initialize();
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == this.differentButton || source == this.sameAsFirstButton) {
         updateSecondEnabled();
      }
      else {
         super.actionPerformed(e);
      }
   }

   @Override
   public void reset() {
      // Cleared before the superclass reset, so an earlier failed lookup does not block validation
      // after a reset.
      this.pendingSelector = null;
      super.reset();
   }

   @Override
   public String getPageTitle() {
      // Uses the singular object name, capitalised.
      return com.common.util.text.StringUtil.capitalize(getObjectName(false)) + " selection";
   }

   public void addOptions(List<ParameterEntry> optionList) {
      if (this.sameForBoth) {
         // use only a single entry
         optionList.add(createParameter(""));
      }
      else {
         optionList.add(createParameter(FIRST_KEY));
         optionList.add(createParameter(SECOND_KEY));
      }
   }

   public boolean readParameters(Properties properties, ParameterSource.SavedState fileName) {
      if (this.sameForBoth) {
         if (!loadValue(properties.getProperty(getPropertyKey(""), null),
                         getFirstSelector())) {
            return false;
         }
      }
      else {
         String firstClassName = properties.getProperty(getPropertyKey(FIRST_KEY), null);
         String secondClassName = properties.getProperty(getPropertyKey(SECOND_KEY), null);
         // we must set this because otherwise second combo is disabled during load
         this.differentButton.setSelected(true);
         if (!loadValue(firstClassName, getFirstSelector())
              || !loadValue(secondClassName, getSecondSelector())) {
            return false;
         }
      }
      return true;
   }

   protected boolean isSame() {
      return this.sameForBoth;
   }

   private ParameterEntry createParameter(String keyPrefix) {
      return new ParameterEntry(getPropertyKey(keyPrefix),
                                         describe(keyPrefix));
   }

   /**
    * Create the description for a parameter.
    *
    * @param keyPrefix The key prefix, first or second
    * @return The description text of the parameter
    */
   private String describe(String keyPrefix) {
      // Example: with the second key, the text refers to the first key twice, telling the user
      // that an empty second value reuses the first.
      StringBuffer result = new StringBuffer();

      result.append("Calculate the comparison for a specific ");
      result.append(getObjectLabel(false));
      result.append(".");
      if (keyPrefix.equals(SECOND_KEY)) {
         result.append(" Only available if '");
         result.append(getPropertyKey(FIRST_KEY));
         result.append("' is set. If empty, the same value as for '");
         result.append(getPropertyKey(FIRST_KEY));
         result.append("' will be used.");
      }

      appendDescription(result);

      return result.toString();
   }

   /**
    * Append the description text of the parameter. Overwrite to add more specific information.
    * @param result The buffer to which the description should be appended
    */
   protected void appendDescription(StringBuffer result) {
   }

   /**
    * The prefix goes straight before the object name with no separator. For "second" and object
    * name "view" this gives "secondviewselection".
    */
   private String getPropertyKey(String keyPrefix) {
      StringBuffer result = new StringBuffer();

      result.append(keyPrefix);
      result.append(getObjectName(false));
      result.append("selection");

      return result.toString();
   }

   protected ValueSelector<Value> getFirstSelector() {
      return firstSelector;
   }

   protected ValueSelector<Value> getSecondSelector() {
      return secondSelector;
   }

   protected void setSelectorsEnabled(boolean b) {
      this.sameAsFirstButton.setEnabled(b);
      this.differentButton.setEnabled(b);
      this.firstSelector.getComponent().setEnabled(b);
      this.secondSelector.getComponent().setEnabled(b);
   }

   @Override
   protected ComparisonValidator createValidator() {
      return new ComparisonValidator(getName()) {
         @Override
         public boolean isValid(ComparisonWizard wizard) {
            return SelectionView.this.validate(this, wizard);
         }
      };
   }

   protected boolean validate(ComparisonValidator validator, ComparisonWizard wizard) {
      String objectName = getObjectName(false);
      // deal with invalid command line selection
      if (this.pendingSelector != null) {
         validator.setPreferenceKey("The previously selected " + getObjectName(true) + " could not be found. "
                 + "Please check your " + objectName + " selection.");
         validator.setFocusComponent(this.pendingSelector.getComponent());
         return false;
      }

      // Comparing one file against itself with the same value would compare identical data, so
      // "different" is forced and the second selector is reset and enabled.
      if (!this.sameForBoth && isSameSnapshotFile() && isSameAsFirst()) {
         validator.setPreferenceKey("When the first and second snapshot are the same file, the " + objectName
                 + " selection must be different.");
         validator.setFocusComponent(this.secondSelector.getComponent());
         this.differentButton.setSelected(true);
         resetSelection();
         updateSecondEnabled();
         return false;
      }

      if (this.sameAsFirstButton.isEnabled()
             && this.sameAsFirstButton.isSelected()
             && getSameValue() == null) {
         validator.setPreferenceKey("Your " + objectName + " selection could not be found in the second snapshot.");
         validator.setFocusComponent(this.sameAsFirstButton);
         return false;
      }

      return true;
   }

   /**
    * Return whether the first and the second snapshot are the same file.
    *
    * @return Whether the first and the second snapshot are the same file
    */
   protected boolean isSameSnapshotFile() {
      // Assumes the owning definition is a TwoSnapshotComparison. Any other type throws
      // ClassCastException.
      TwoSnapshotComparison definition = (TwoSnapshotComparison) getDefinition();
      // Identity comparison, the same one execute uses to choose a shared session.
      return definition.getFirstSnapshot() == definition.getSecondSnapshot();
   }

   /**
    * Return whether the selection of the first should be reused automatically.
    *
    * @return Whether the selection of the first should be reused automatically
    */
   public boolean isSameAsFirst() {
      return this.sameAsFirstButton.isSelected() || isSameSnapshotRequired();
   }

   /**
    * Overrideable, perform an operation when the selection for the first snapshot is reset.
    */
   protected void resetSelection() {
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.firstSelector = createSelector();
      this.secondSelector = createSelector();
      // "Same as first" starts selected, so the second selector begins disabled until the page is
      // shown.
      this.sameAsFirstButton = new JRadioButton("Same as for first snapshot", true);
      this.differentButton = new JRadioButton("Different " + getObjectName(false) + ":");
      this.buttonGroup = new ButtonGroup();
      this.buttonGroup.add(this.sameAsFirstButton);
      this.buttonGroup.add(this.differentButton);
   }

   @Override
   protected void onShow2() {
      super.onShow2();
      updateSecondEnabled();
   }

   @Override
   protected void layoutContents(GridBagConstraints cons) {
      addText("Please choose the " + getObjectLabel(false) + " for the comparison:\n", cons);
      addExtraRows(cons);
      cons.gridx = 0;
      cons.weightx = 0;
      cons.gridwidth = 1;
      cons.fill = GridBagConstraints.NONE;
      cons.anchor = GridBagConstraints.WEST;
      if (!this.sameForBoth) {
         cons.insets.left += getIndent();
         add(new JLabel("First snapshot:"), cons);
         cons.gridy++;
         add(new JLabel("Second snapshot:"), cons);
         // Both labels are placed first, then the row is stepped back so the first selector lines
         // up with the first label.
         cons.gridy--;
         cons.insets.left -= getIndent();
      }
      cons.gridx = 1;
      cons.weightx = 1;
      cons.fill = GridBagConstraints.HORIZONTAL;
      if (this.sameForBoth) {
         cons.insets.left += INDENT;
      }
      add(this.firstSelector.getComponent(), cons);
      if (this.sameForBoth) {
         cons.insets.left -= INDENT;
      }
      cons.gridy++;
      if (!this.sameForBoth) {
         cons.fill = GridBagConstraints.NONE;
         add(this.sameAsFirstButton, cons);
         cons.gridy++;
         cons.insets.top = 0;
         add(this.differentButton, cons);
         cons.gridy++;
         cons.fill = GridBagConstraints.HORIZONTAL;
         cons.insets.left += INDENT;
         add(this.secondSelector.getComponent(), cons);
         cons.insets.left -= INDENT;
         cons.gridy++;
      }
      cons.gridx = 0;
      cons.gridwidth = 2;
   }

   /**
    * Overrideable, return the indent for the snapshot labels. Default is
    * no indent.
    *
    * @return The indent for the snapshot labels
    */
   protected int getIndent() {
      return 0;
   }

   /**
    * Overrideable, add extra rows to the GUI. By default, no rows are added.
    *
    * @param cons Grid bag constraints, keeps track of rows already set
    */
   protected void addExtraRows(GridBagConstraints cons) {
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      this.differentButton.addActionListener(this);
      this.sameAsFirstButton.addActionListener(this);
   }

   @Override
   protected int getColumnCount() {
      return 2;
   }

   @Override
   protected String getHeading() {
      return "Choose the " + getObjectName(true) + " that should be compared";
   }

   /**
    * Set the enabled state of the second selector
    */
   protected void updateSecondEnabled() {
      // The second selector is enabled only when "different" is selected. This must be called
      // again whenever the radio choice changes.
      this.secondSelector.getComponent().setEnabled(this.differentButton.isSelected());
   }

   /**
    * Set the first selection using a unique key.
    *
    * @param key The unique key to look up the value
    */
   public void setFirst(Key key) {
      setSelector(key, this.firstSelector);
   }

   /**
    * Set the second selection using a unique key.
    *
    * @param key The unique key to look up the value
    */
   public void setSecond(Key key) {
      setSelector(key, this.secondSelector);
   }

   private void setSelector(Key id, ValueSelector<Value> selector) {
      Value value = resolveValue(id, selector);
      if (value != null) {
         selector.setValue(value);
      }
      else {
         // The default value is set even on failure, so the selector never keeps a stale value.
         selector.setValue(getDefaultValue());
         // only the first failure is kept; it leads to a message during validation
         if (selector.getComponent().isEnabled() && this.pendingSelector == null) {
            this.pendingSelector = selector;
         }
      }
   }

}
