/*
 * Provides the shared settings dialog for hot spot comparison views. load copies the stored
 * signature flag and difference options into the controls, and apply writes them back. Subclasses
 * supply the settings object, window title, differences title and a scale panel shown as the first
 * row. Unlike the call tree dialog, it keeps no change flag, so apply always reports success
 * without saying what changed.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.settings.common.DataSource2;
import com.zendeno.frontend.settings.common.DifferencesPanel;
import com.zendeno.ui.settings.CalltreeSettingsBase;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class HotSpotSettings extends DataSource2<SnapshotComparisonFrame> {

   private JCheckBox signatureCheckBox;
   private DifferencesPanel differencesGroup;

   protected HotSpotSettings(SnapshotComparisonFrame f) {
      super(f);
      setDialogResizable(false);
      init();
   }

   /**
    * Subclasses narrow the return type so their load and apply overrides can reach scale accessors
    * not present on CalltreeSettingsBase.
    */
   public abstract CalltreeSettingsBase getSettings();

   protected abstract String getDifferencesTitle();

   @Override
   protected void load() {
      CalltreeSettingsBase settings = getSettings();
      signatureCheckBox.setSelected(settings.isAlwaysShowSignature());
      differencesGroup.load(settings);
   }

   /**
    * Always returns true. No input here can fail validation, so the result never blocks closing.
    */
   @Override
   protected boolean apply() {
      CalltreeSettingsBase settings = getSettings();
      settings.setAlwaysShowSignature(signatureCheckBox.isSelected());
      differencesGroup.apply(settings);
      return true;
   }

   /**
    * The differences title comes from a subclass hook, so that hook must return a constant that
    * does not depend on subclass fields.
    */
   @Override
   protected void initComponents() {
      super.initComponents();
      signatureCheckBox = new JCheckBox("Always show signature");
      differencesGroup = new DifferencesPanel(getDifferencesTitle());
   }

   /**
    * Fixed rows: scale panel at 0, node description at 1, differences at 2, filler at 3. The
    * filler's weighty of 1 keeps the others at the top.
    */
   @Override
   protected void buildLayout() {
      super.buildLayout();
      setTitle(getWindowTitle());

      JPanel mainPanel = getContentPanel();

      mainPanel.setLayout(new GridBagLayout());
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.weightx = 1;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      mainPanel.add(createScalePanel(), gridBagConstraints);
      gridBagConstraints.gridy++;
      mainPanel.add(createNodeDescriptionPanel(), gridBagConstraints);
      gridBagConstraints.gridy++;
      mainPanel.add(differencesGroup, gridBagConstraints);
      gridBagConstraints.gridy++;
      gridBagConstraints.weighty = 1;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      mainPanel.add(new JPanel(), gridBagConstraints);
   }

   protected abstract String getWindowTitle();

   /**
    * Called during buildLayout, so the component it wraps must already have been created in the
    * subclass's initComponents.
    */
   protected abstract JPanel createScalePanel();

   private JPanel createNodeDescriptionPanel() {
      JPanel panel = createTitledPanel("Node Description");
      panel.add(signatureCheckBox);
      return panel;
   }

}
