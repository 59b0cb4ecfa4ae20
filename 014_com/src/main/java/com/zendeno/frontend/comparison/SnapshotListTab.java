/*
 * A FrontendPanel over the AnalysisHost model whose item limit is fixed at 50.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.views.FrontendPanel;

public class SnapshotListTab extends FrontendPanel<AnalysisHost>
{
   public SnapshotListTab(AnalysisHost model)
   {
      super(model);
   }

   @Override
   protected int getItemLimit()
   {
      return 50;
   }
}
