/*
 * Builds child views for a ViewKey and fills a stack trace list for the table row that is
 * currently selected. Only call-tree and hot-spot children can be created.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.views.calltree.container.ChildView;
import com.zendeno.frontend.eventcalc.EventsView;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

public class EventListView extends HotspotTypePanel {
   public EventListView(EventsView dataSource) {
      super(dataSource);
   }

   @Override
   protected ChildView createChildView(ViewKey key) {
      EventsView view = this.getHostView();
      // CALL_TREE and HOT_SPOTS are the only supported types; any other type throws
      // IllegalArgumentException carrying the type name.
      switch(key.viewType) {
         case CALL_TREE:
            return new CallTreeView(view, key.mode);
         case HOT_SPOTS:
            return new HotSpotsView(view, key.mode);
         default:
            throw new IllegalArgumentException(key.viewType.name());
      }
   }

   @Override
   protected ListModel<Object> createStackTraceModel() {
      DefaultListModel<Object> model = new DefaultListModel<>();
      int selectedRow = this.getTable().getSelectedRow();
      // A negative row index means no row is selected, and the model is returned empty.
      if (selectedRow > -1) {
         List frames = this.getHostView().getStackFrames(selectedRow);
         // Null frames for the row also leave the model empty.
         if (frames != null) {
            StackTraceFormatter.populateModel(this.getConfiguration().getFrameFormat(), model, frames);
         }
      }

      return model;
   }
}
