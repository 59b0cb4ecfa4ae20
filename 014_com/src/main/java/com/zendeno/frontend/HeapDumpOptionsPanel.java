/*
 * A dialog for heap dump analysis options: whether to run a full GC, which reference strengths to
 * keep, and whether to compute retained sizes. createButtons builds the three controls and ties
 * the reference selector and the retained-sizes box to the full GC box through
 * bindToToggleInverted. computeSize places them in one titled section. After the dialog closes,
 * getLayoutConstraints() turns the selections into a HeapDumpOptions2, or returns null if it was
 * cancelled.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.widgets.SectionPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.frontend.actionconfig.ReferenceStrength;
import com.zendeno.frontend.actionconfig.ReferenceTypeSelector;
import com.zendeno.frontend.heapwalker.HeapSnapshotOptions;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapDumpOptionsPanel extends AbstractDialog {
   public static final String helpId = "zendeno.snapshots";
   private static final int WIDTH = 430;
   private JCheckBox performFullGcBox;
   private ReferenceTypeSelector referenceTypes;
   private JCheckBox retainedSizesBox;

   public HeapDumpOptionsPanel(SessionFrame sessionFrame) {
      super(sessionFrame.getFrame());
      this.initialize2();
   }

   public HeapDumpOptions2 getLayoutConstraints() {
      if (this.isCancelled()) {
         return null;
      } else {
         // Each setter returns the options object, so the chain builds it in one expression. Soft,
         // weak, phantom and finalizer retention are each read from the matching ReferenceStrength
         // in the selector.
         return (new HeapDumpOptions2()).setGc(this.performFullGcBox.isSelected()).setCalculateRetainedSizes(this.retainedSizesBox.isSelected()).setRetainSoftReferences(this.isReferenceEnabled(ReferenceStrength.SOFT)).setRetainWeakReferences(this.isReferenceEnabled(ReferenceStrength.WEAK)).setRetainPhantomReferences(this.isReferenceEnabled(ReferenceStrength.PHANTOM)).setRetainFinalizerReferences(this.isReferenceEnabled(ReferenceStrength.FINALIZER));
      }
   }

   @Override
   protected String getDialogTitle() {
      return "Heap Dump Analysis Options";
   }

   @Override
   protected String getHelpKey() {
      return "zendeno.snapshots";
   }

   @Override
   protected void createButtons() {
      super.createButtons();
      // Full GC starts selected. It is created before the other two controls because both are
      // bound to it as they are constructed.
      this.performFullGcBox = new JCheckBox("Perform full GC in heap dump", true);
      this.referenceTypes = SwingLafUtils.bindToToggleInverted(new ReferenceTypeSelector(), this.performFullGcBox);
      this.retainedSizesBox = SwingLafUtils.bindToToggleInverted(new JCheckBox("Calculate retained sizes", true), this.performFullGcBox);
   }

   @Override
   protected JComponent computeSize() {
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
      panel.add(this.createOverheadPanel());
      return panel;
   }

   private JPanel createOverheadPanel() {
      JPanel panel = new SectionPanel(new MigLayout("insets 0, wrap", "[grow]", "[]6[]6[][][]12[]6[]"));
      SwingLafUtils.setTitledBorder(panel, "Overhead Options");
      panel.add(this.performFullGcBox);
      // The reference selector is indented by Dimens.INDENT + 1, which places it under the full GC
      // box it is bound to.
      panel.add(this.referenceTypes, "gapleft " + (Dimens.INDENT + 1));
      ComponentFactory.addRow(this.retainedSizesBox, panel, HeapSnapshotOptions.RETAINED_SIZES_NOTE);
      return panel;
   }

   @Override
   protected int getBaseWidth() {
      return 430;
   }

   @Override
   protected int getBaseHeight() {
      return -1;
   }

   /**
    * Delegates to the selector; called once for each of the four reference strengths when the
    * options are built.
    */
   private boolean isReferenceEnabled(ReferenceStrength type) {
      return this.referenceTypes.isSelected(type);
   }
}
