/*
 * Embedded settings panel for an allocations view: a cumulate check box, a percentage bar option,
 * a percentage reference selector and a size unit selector. All four are read from and written to
 * one AllocationMonitorSettings object. That object comes from the global probe config, which the
 * heapWalker flag resolves to either the heap walker allocations view or the allocations monitor,
 * not from the parent's session. Components are built and laid out once in the constructor.
 * loadValues copies stored values into them, and applyValues writes them back and marks the parent
 * changed when the cumulate mode flips.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.EmbeddedSettingsPanel;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ViewSettings;
import com.zendeno.config.views.AllocationMonitorSettings;
import com.zendeno.settings.option.PercentageReference;
import com.zendeno.settings.option.SizeUnit;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CumulateAllocationsPanel extends EmbeddedSettingsPanel {
   /**
    * Same text as the component name given to the cumulate check box in initComponents.
    */
   public static final String cumulateKey = "cumulateAllocations";
   private DetailViewBase<FrontendContext> parent;
   private boolean heapWalker;
   private boolean showViewMode;
   private JCheckBox cumulateBox;
   private PercentageBarOption percentageBar;
   private SegmentedSelector<PercentageReference> percentageCalc;
   private SegmentedSelector<SizeUnit> sizeScale;

   public CumulateAllocationsPanel(DetailViewBase<FrontendContext> parent, boolean heapWalker, boolean showViewMode) {
      super(parent);
      this.parent = parent;
      this.heapWalker = heapWalker;
      this.showViewMode = showViewMode;
      this.initComponents();
      this.layoutComponents();
   }

   @Override
   public boolean applyValues() {
      AllocationMonitorSettings settings = this.getCumulateSettings();
      boolean selected = this.cumulateBox.isSelected();
      // Compared with the stored value so the parent is marked changed only on a real flip. For
      // example, stored false with the box checked marks the parent changed and stores true, while
      // equal values write nothing.
      if (selected != settings.isCumulated()) {
         // Only parents that track changes are marked; any other DetailViewBase parent just gets
         // the new value stored.
         if (this.parent instanceof SettingsPanelBase) {
            ((SettingsPanelBase)this.parent).setChanged(true);
         }

         settings.setCumulated(selected);
      }

      this.percentageBar.saveCheckBoxes();
      settings.setPercentageCalculation(this.percentageCalc.getSelectedValue());
      settings.setSizeScale((SizeUnit)this.sizeScale.getSelectedValue());
      // Always returns true; no value set here can be rejected.
      return true;
   }

   @Override
   protected void loadValues() {
      AllocationMonitorSettings settings = this.getCumulateSettings();
      this.cumulateBox.setSelected(settings.isCumulated());
      this.percentageBar.updateCheckBoxes();
      this.percentageCalc.setSelectedValue(settings.getPercentageCalculation());
      this.sizeScale.setSelectedValue(settings.getSizeScale());
   }

   private void initComponents() {
      this.cumulateBox = new JCheckBox("Cumulate allocations");
      this.cumulateBox.setName("cumulateAllocations");
      this.percentageBar = new PercentageBarOption(this::getCumulateSettings);
      this.percentageCalc = new SegmentedSelector<>(PercentageReference.values());
      this.sizeScale = new SegmentedSelector<>(SizeUnit.values());
   }

   private void layoutComponents() {
      // When showViewMode is false the check box is never added, yet applyValues still reads it.
      // It then keeps the state loadValues gave it, or stays unchecked if loadValues never ran.
      if (this.showViewMode) {
         this.add(this.createViewModePanel());
      }

      this.add(HelpText.labeled("Size Scale", this.sizeScale));
      this.add(this.percentageBar);
      this.add(HelpText.labeled("Percentage Calculation", this.percentageCalc));
   }

   private JPanel createViewModePanel() {
      JPanel panel = this.createSection("View Mode");
      HelpText.addWithDescription(this.cumulateBox, panel, "If selected, allocations are cumulated and include all allocations from the descendant nodes. Otherwise, only the self-allocations directly attributed to a node are shown.");
      return panel;
   }

   /**
    * Looked up again on each call instead of being cached in a field; the percentage bar receives
    * this method as its supplier.
    */
   private AllocationMonitorSettings getCumulateSettings() {
      ViewSettings viewSettings = ConfigManager.getInstance().getProbeConfig();
      return this.heapWalker?viewSettings.getHeapWalkerAllocationsView():viewSettings.getAllocationsMonitor();
   }
}
