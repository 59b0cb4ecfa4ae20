package com.zendeno.frontend.f.b.b.treecolumns;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;

/**
 * Common base class for hot spot tab views.
 */
public abstract class HotSpotView extends BaseHotSpotView {
   /**
    * Keeps the owner as a CostDataView for the typed accessors below.
    */
   private CostDataView owner;

   /**
    * Constructor.
    *
    * @param owner
    *            the owner view
    */
   public HotSpotView(CostDataView owner) {
      super(owner);
      this.owner = owner;
   }

   /**
    * Returns the cost data view.
    *
    * @return the view
    */
   public CostDataView getSelectedItem() {
      return owner;
   }

   @Override
   protected GroupingType getProfileData() {
      // The grouping is asked from the owner on every call, never cached.
      return owner.repaintOwner();
   }

   /**
    * Returns the hot spot settings.
    *
    * @return the settings
    */
   public abstract HotSpotComparison getSettings();

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getSortLabel() {
      return "Hot Spots";
   }

   @Override
   public ViewBase getActiveNode() {
      // The settings become the active node, so they must implement CostSettings and
      // ProfileSettings for CostTableModel.loadSettings.
      return getSettings();
   }

   @Override
   public BaseViewPanel getDelegate() {
      // The delegate is the same owner that getSelectedItem returns.
      return getSelectedItem();
   }
}
