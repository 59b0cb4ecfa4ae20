package com.zendeno.frontend.f.b.b.treecolumns;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;

/**
 * A table view menu that adds the drill down and show callers actions.
 */
public class ToolbarDetailsTable extends BaseTableView {
   private BaseHotSpotView view;

   /**
    * Constructor.
    *
    * @param owner
    *            the view that tells what to show
    */
   public ToolbarDetailsTable(BaseHotSpotView owner) {
      // Populates immediately. Subclasses use the protected constructor with false to call
      // initialize after setting their own fields.
      this(owner, true);
   }

   /**
    * Constructor.
    *
    * @param owner
    *            the view that gives the context
    * @param initialize
    *            whether this object should populate itself
    */
   protected ToolbarDetailsTable(BaseHotSpotView owner, boolean initialize) {
      super(owner);
      this.view = owner;
      if (initialize) {
         initialize();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void populate(MenuBuilder builder) {
      super.populate(builder);

      // The view's actions must already exist, or null items are added.
      builder.addAction(view.getDrillDownAction(), MenuBuilder.PRIORITY_NORMAL);

      builder.addAction(view.getShowCallersAction(), MenuBuilder.PRIORITY_NORMAL);
      builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
   }
}
