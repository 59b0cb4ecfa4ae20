/*
 * Base for CPU filter panels that decides whether a class is hidden, using the view filter each
 * subclass supplies.
 */
package com.zendeno.frontend.sections;

import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.CpuFilterPanel;

public abstract class BaseCpuView extends CpuFilterPanel<FrontendContext> {
   public BaseCpuView(FrontendContext context) {
      super(context);
   }

   protected abstract ViewFilter getViewFilter();

   public boolean isFiltered(ClassData classData) {
      ViewFilter viewFilter = this.getViewFilter();
      if (!viewFilter.getPatterns().isEmpty()) {
         String fqName = classData.getName((ClassDescLookup)this.getContext().getMethodRegistry());
         // With patterns set, a class is hidden when its resolved name starts with "<unknown" or
         // the filter does not profile it. An empty pattern list hides nothing.
         return fqName.startsWith("<unknown") || !viewFilter.isProfiled(fqName);
      } else {
         return false;
      }
   }
}
