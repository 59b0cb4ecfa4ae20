package com.zendeno.frontend.wizard;

import com.zendeno.frontend.ComparisonExportApplication;

import java.awt.GridBagConstraints;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Page for choosing a comparison type.
 */
public class ComparisonChooser extends ComparisonPage
{

   private static final String CHOOSER_NAME = "chooseComparison";
   /**
    * Client property key that links each radio button to its ComparisonType. Lookups compare the
    * stored object by identity.
    */
   private static final Object COMPARISON_PROPERTY = "comparison";

   private List<ComparisonType> comparisons;
   private String description;
   private ButtonGroup buttonGroup;
   /**
    * Create a new instance.
    *
    * @param wizard         The comparison wizard
    * @param comparisons    The comparisons to be offered
    * @param description    The introductory text for the page
    */
   public ComparisonChooser(ComparisonWizard wizard, List<ComparisonType> comparisons, String description) {
      super(wizard, CHOOSER_NAME);
      this.comparisons = comparisons;
      this.description = description;
      initialize();
   }

   /**
    * Select the radio button for a comparison.
    *
    * @param comparison  The comparison for which the radio button should be selected
    */
   public void select(ComparisonType comparison) {
      for (Enumeration buttonEnum = buttonGroup.getElements();
           buttonEnum.hasMoreElements();){
         AbstractButton button = (AbstractButton) buttonEnum.nextElement();
         // Matching is by identity. If the comparison is not in the list, the current selection
         // stays as it is.
         if (button.getClientProperty(COMPARISON_PROPERTY) == comparison) {
            button.setSelected(true);
         }
      }
   }

   /**
    * Return the selected comparison.
    *
    * @return The selected comparison
    */
   public ComparisonType getSelectedComparison() {
      for (Enumeration buttonEnum = buttonGroup.getElements();
           buttonEnum.hasMoreElements();) {
         AbstractButton button = (AbstractButton) buttonEnum.nextElement();
         if (button.isSelected()) {
            return (ComparisonType) button.getClientProperty(COMPARISON_PROPERTY);
         }
      }
      // Reached only when the group is empty or no button is selected.
      return null;
   }

   /**
    * Return the comparison representation with a specific type.
    *
    * @param clazz The class of the desired comparison
    * @return The first comparison representation of the specified type, or null
    * if no such comparison could be found
    */
   public <T extends ComparisonType> T findComparison(Class<T> clazz) {
      for (ComparisonType comparison : this.comparisons) {
         // An exact class match is required, so subclasses of clazz are not returned.
         if (comparison.getClass() == clazz) {
            return (T) clazz.cast(comparison);
         }
      }
      return null;
   }

   /**
    * Call the {@link ComparisonType#init() initialization} on all comparisons, and
    * apply the comparison data.
    */
   public void applyAll() {
      for (ComparisonType definition : this.comparisons) {
         definition.init();
         ComparisonExportApplication.applyComparison(definition);
      }
   }

   @Override
   protected String getHeading() {
      return "Choose " + getWizard().getComparisonName() + " comparison type";
   }

   @Override
   public String getPageTitle() {
      return null;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.buttonGroup = new ButtonGroup();
   }

   @Override
   protected void layoutContents(GridBagConstraints cons) {
      // Adds extra space below the intro label only, then restores the inset for the following
      // rows.
      cons.insets.bottom += 10;
      add(new JLabel("Please choose one of the following comparions:"), cons);
      cons.insets.bottom -= 10;
      cons.gridy++;
      // select the first one
      boolean first = true;
      for (ComparisonType comparisonType : this.comparisons) {
         // Only the first radio button starts selected, so the group has a default whenever the
         // list is not empty.
         JRadioButton radioButton = new JRadioButton(comparisonType.getTitle(), first);
         radioButton.putClientProperty(COMPARISON_PROPERTY, comparisonType);
         cons.fill = GridBagConstraints.NONE;
         add(radioButton, cons);
         cons.fill = GridBagConstraints.HORIZONTAL;
         buttonGroup.add(radioButton);
         first = false;
         cons.gridy++;
         String helpText = comparisonType.getHelpText();
         if (helpText != null) {
            // The help text sits right under its button with no top gap, and is indented. Later
            // rows then get a fixed top inset of 5.
            cons.insets.top = 0;
            cons.insets.left += INDENT;
            addText(helpText, cons);
            cons.insets.left -= INDENT;
            cons.insets.top = 5;
         }
      }
      if (this.description != null) {
         cons.insets.top += 10;
         addText(this.description, cons);
         cons.insets.top -= 10;
      }
   }

}
