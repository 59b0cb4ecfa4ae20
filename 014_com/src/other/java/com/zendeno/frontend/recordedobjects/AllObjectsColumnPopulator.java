/*
 * Builds the context menu for an aggregation view. It adds the base items first, then the view's
 * primary and secondary actions at high priority. Source and bytecode actions follow, then utility
 * and additional actions, all in the default group with separators between the sets.
 */
package com.zendeno.frontend.recordedobjects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.actions2.ShowBytecodeAction;
import com.zendeno.frontend.actions2.ShowSourceAction;

public class AllObjectsColumnPopulator extends ContextMenuBuilder
{
  public AllObjectsColumnPopulator( AbstractAggregationView ch )
  {
    this( ch, true );
  }

  protected AllObjectsColumnPopulator( AbstractAggregationView h, boolean populateView )
  {
    super( h );

    // The public constructor always populates. The protected one lets a subclass skip that step.
    if( populateView )
    {
      populate();
    }
  }

  @Override
  protected void addItems( MenuBuilder mb )
  {
    super.addItems( mb );

    AbstractAggregationView hd = (AbstractAggregationView) buildItems();

    ShowSourceAction sa = hd.getShowSourceAction();
    ShowBytecodeAction ba = hd.getShowBytecodeAction();

    mb.add( hd.getPrimaryAction(), MenuBuilder.PRIORITY_HIGH );
    // The offset keeps the secondary action at a different priority from the primary one.
    mb.add( hd.getSecondaryAction(), MenuBuilder.PRIORITY_HIGH + 10 );
    mb.addSeparator( MenuBuilder.DEFAULT_GROUP );
    mb.add( sa, MenuBuilder.DEFAULT_GROUP );
    mb.add( ba, MenuBuilder.DEFAULT_GROUP );
    mb.addSeparator( MenuBuilder.DEFAULT_GROUP );
    mb.add( hd.getUtilityAction(), MenuBuilder.DEFAULT_GROUP );
    mb.add( hd.getAdditionalAction(), MenuBuilder.DEFAULT_GROUP );
    mb.addSeparator( MenuBuilder.DEFAULT_GROUP );
  }
}
