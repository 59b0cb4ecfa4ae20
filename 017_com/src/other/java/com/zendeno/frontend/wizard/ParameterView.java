package com.zendeno.frontend.wizard;

import com.zendeno.frontend.cli.options.ParameterSource;
import com.zendeno.frontend.cli.options.ParameterEntry;
import com.zendeno.frontend.comparison.builder.ComparisonBuilder;

import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Abstract base class for view parameters.
 *
 * @see #readParameters(Properties, ParameterSource.SavedState)
 * @see #configure(ComparisonBuilder)
 */
public abstract class ParameterView extends ComparisonPage
{
   /**
    * Key name that subclasses share for an aggregation-level parameter.
    */
   public static final String AGGREGATION_LEVEL = "aggregationLevel";

   /**
    * The fully qualified class name serves as the page name, so all parameter views share the same
    * name.
    */
   private static final String CLASS_NAME = ParameterView.class.getName();

   /**
    * Called on the selected view to modify the builder to be used for running the comparison.
    *
    * @param builder The comparison builder object to be modified
    */
   public abstract void configure(ComparisonBuilder builder);

   /**
    * Overrideable to add options for this view. By default, does nothing.
    *
    * @param optionList A list to which options for this view should be added
    */
   public void addOptions(List<ParameterEntry> optionList) {
   }

   /**
    * Overrideable to read parameters for this view. The default implementation
    * does nothing and returns <code>true</code>.
    *
    * @param properties   The properties that were read
    * @param fileName     The parameter file
    * @return Whether parameters could be read
    */
   public boolean readParameters(Properties properties, ParameterSource.SavedState fileName) {
      // The default accepts any input, so views without parameters never block loading.
      return true;
   }

   protected ParameterView(ComparisonType definition) {
      super(definition, CLASS_NAME);
      initialize();
   }

   @Override
   public String getPageTitle() {
      return "View parameters";
   }

   @Override
   protected String getHeading() {
      return "Select view parameters";
   }

   @Override
   protected void layoutContents(GridBagConstraints constraints) {
      addText("Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n",
              constraints);
   }

   @Override
   protected int getColumnCount() {
      return 2;
   }

   /**
    * Add a row in the grid bag layout. Leaves the y index at the next row.
    *
    * @param labelText    The label text, or <code>null</code>
    * @param component    The component to be laid out in the second column
    * @param cons         Grid bag constraints; will contain the correct y index for the next row
    */
   protected void addRow(String labelText, JComponent component, GridBagConstraints cons) {
      cons.gridwidth = 1;
      cons.anchor = GridBagConstraints.WEST;
      // The saved top inset is restored at the end, because the label-less branch sets it to 0.
      int oldInset = cons.insets.top;
      if (labelText != null) {
         cons.gridx = 0;
         cons.weightx = 0;
         cons.fill = GridBagConstraints.NONE;
         JLabel label = new JLabel(labelText + ": ");
         add(label, cons);
      }
      else {
         // With no label, the component sits flush under the previous row.
         cons.insets.top = 0;
      }
      cons.gridx = 1;
      cons.weightx = 1;
      cons.fill = GridBagConstraints.HORIZONTAL;
      add(component, cons);
      // Resets to a full-width, column-0 position so that callers continue with the next row.
      cons.gridwidth = 2;
      cons.gridx = 0;
      cons.gridy++;
      cons.insets.top = oldInset;
   }

}
