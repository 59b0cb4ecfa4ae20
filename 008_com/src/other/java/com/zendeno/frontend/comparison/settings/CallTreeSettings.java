/*
 * Provides the shared settings dialog for call tree comparison views, with subclasses supplying
 * the settings object, titles and extra rows at the top. load copies the stored CalltreeSettings
 * into the check boxes and the differences panel, and apply writes them back. Before writing,
 * apply records whether the differences options or the common-stacks filter changed, and callers
 * read that through isChanged. The flag is cleared each time the dialog is shown, so it only
 * covers the latest opening.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.settings.common.DataSource2;
import com.zendeno.frontend.settings.common.DifferencesPanel;
import com.zendeno.ui.settings.CalltreeSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class CallTreeSettings extends DataSource2<SnapshotComparisonFrame> {

   /**
    * The check box fields are assigned in initComponents rather than in initializers, so load,
    * apply and buildLayout expect them to exist by then.
    */
   private JCheckBox percentageBarCheckBox;
   private JCheckBox signatureCheckBox;
   private JCheckBox fullNameCheckBox;
   private DifferencesPanel differencesGroup;
   private JCheckBox commonStacksCheckBox;
   /**
    * Set only by apply and cleared on each show; percentage bar, name and signature toggles never
    * set it.
    */
   private boolean changed;

   /**
    * Subclass constructors only call super, so their own setup goes through the init call here.
    * Their hook-assigned fields carry no initializer, because an initializer would run after this
    * constructor returns and overwrite what init set.
    */
   protected CallTreeSettings(SnapshotComparisonFrame f) {
      super(f);
      setDialogResizable(false);
      init();
   }

   public abstract CalltreeSettings getSettings();

   protected abstract String getWindowTitle();

   protected abstract String getDifferencesTitle();

   /**
    * Clearing on show means that closing without apply leaves isChanged false for this opening.
    */
   public void setVisible(boolean b) {
      if (b) {
         changed = false;
      }
      super.setVisible(b);
   }

   public boolean isChanged() {
      return changed;
   }

   /**
    * changed must be computed before any setter runs, because the comparison reads the stored
    * values. After the writes it would always be false. Example: stored showCommonOnly false and
    * box checked gives true.
    */
   @Override
   protected boolean apply() {
      CalltreeSettings settings = getSettings();
      changed = differencesGroup.hasChanges(settings) || commonStacksCheckBox.isSelected() != settings.isShowCommonOnly();
      settings.setShowPercentageBar(percentageBarCheckBox.isSelected());
      settings.setShowFullyQualifiedNames(fullNameCheckBox.isSelected());
      settings.setShowSignature(signatureCheckBox.isSelected());
      differencesGroup.apply(settings);
      settings.setShowCommonOnly(commonStacksCheckBox.isSelected());
      return true;
   }

   @Override
   protected void load() {
      CalltreeSettings settings = getSettings();
      percentageBarCheckBox.setSelected(settings.isShowPercentageBar());
      fullNameCheckBox.setSelected(settings.isShowFullyQualifiedNames());
      signatureCheckBox.setSelected(settings.isShowSignature());
      differencesGroup.load(settings);
      commonStacksCheckBox.setSelected(settings.isShowCommonOnly());
   }

   /**
    * Subclass overrides call this first and then create their own controls, so getDifferencesTitle
    * must work before the subclass's components exist.
    */
   protected void initComponents() {
      super.initComponents();
      percentageBarCheckBox = new JCheckBox("Show percentage bar");
      fullNameCheckBox = new JCheckBox("Always show fully qualified names");
      signatureCheckBox = new JCheckBox("Always show signature");
      differencesGroup = new DifferencesPanel(getDifferencesTitle());
      commonStacksCheckBox = new JCheckBox("Only show call stacks that appear in both snapshots");
   }

   /**
    * Rows stack from gridy 0. For the CPU subclass, time scale sits at row 0, node description at
    * 1, differences at 2 and the filler at 4.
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
      addOptions(mainPanel, gridBagConstraints);
      mainPanel.add(createNodeDescriptionPanel(), gridBagConstraints);
      gridBagConstraints.gridy++;
      mainPanel.add(differencesGroup, gridBagConstraints);
      gridBagConstraints.gridy++;
      // The common-stacks box goes inside the differences panel, not in its own main-panel row.
      differencesGroup.add(commonStacksCheckBox);
      gridBagConstraints.gridy++;
      // The filler takes all spare vertical space, so the real rows stay packed at the top when
      // the dialog is taller than they need.
      gridBagConstraints.weighty = 1;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      mainPanel.add(new JPanel(), gridBagConstraints);
   }

   /**
    * Hook for extra rows above the node description panel. Overrides add at the current gridy and
    * must advance gridy after each row, or the node description panel would share a cell with
    * their last row.
    */
   protected void addOptions(JPanel mainPanel, GridBagConstraints gridBagConstraints) {

   }

   private JPanel createNodeDescriptionPanel() {
      JPanel panel = createTitledPanel("Node Description");
      panel.add(percentageBarCheckBox);
      panel.add(fullNameCheckBox);
      panel.add(signatureCheckBox);
      return panel;
   }
}
