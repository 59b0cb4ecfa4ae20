/*
 * Selects which section views a session shows: each constant builds a fresh list of views for a
 * frame, in the order they are installed in the view registry.
 */
package com.zendeno.frontend;

import com.zendeno.model.CategoryType;
import com.zendeno.frontend.sections.AllocationView;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.CategoryView;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.sections.ExportTab;
import com.zendeno.frontend.sections.HeapWalkerView;
import com.zendeno.frontend.sections.TelemetrySection;
import com.zendeno.frontend.sections.ThreadsSection;
import com.zendeno.frontend.sections.jfr.JfrView;

import java.util.Arrays;
import java.util.List;

public enum ViewMode {
   DEFAULT {
      @Override
      public List<BaseView> createViews(MainFrame mainFrame) {
         // Ten views, including the heap walker, three category views and the export tab, each
         // given this mode.
         return Arrays.asList(new TelemetrySection(mainFrame, this), new AllocationView(mainFrame, this), new HeapWalkerView(mainFrame, this), new CpuView(mainFrame, this), new ThreadsSection(mainFrame, this), new EventsTab(mainFrame, this), new CategoryView(mainFrame, CategoryType.DATABASES, this), new CategoryView(mainFrame, CategoryType.HTTP_RPC_JEE, this), new CategoryView(mainFrame, CategoryType.JVM_AND_CUSTOM, this), new ExportTab(mainFrame, this));
      }
   },
   JFR {
      @Override
      public List<BaseView> createViews(MainFrame mainFrame) {
         // Seven views with JfrView first, which is the only one built without the mode. There is
         // no heap walker or export tab, and JVM_AND_CUSTOM is the only category view.
         return Arrays.asList(new JfrView(mainFrame), new TelemetrySection(mainFrame, this), new AllocationView(mainFrame, this), new CpuView(mainFrame, this), new ThreadsSection(mainFrame, this), new EventsTab(mainFrame, this), new CategoryView(mainFrame, CategoryType.JVM_AND_CUSTOM, this));
      }
   };

   public abstract List<BaseView> createViews(MainFrame mainFrame);
}
