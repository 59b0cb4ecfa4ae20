/*
 * Groupable column that shows the name of the thread each event ran on, formatted from the
 * frontend's thread list.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.threads.ThreadNameFormatter;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

public class ThreadColumn extends EventColumn {
   private MainWindow frontend;

   public ThreadColumn(MainWindow frontend) {
      super(FrontendMessages.getMessage("thread.column"));
      this.frontend = frontend;
   }

   @Override
   public String getValue(ProbeEvent event) {
      // The thread list is fetched from the frontend on each call, so the name reflects the thread
      // data at the time of rendering.
      return ThreadNameFormatter.format(this.frontend.getThreads(), event.getThreadId(), true);
   }

   @Override
   protected ContentElement getContentType() {
      return ContentElement.STRING;
   }

   @Override
   public int getPreferredWidth() {
      return 200;
   }

   @Override
   protected int getPriority() {
      return 3;
   }

   @Override
   protected boolean isGroupable() {
      // Enabled so rows can be grouped by their thread name.
      return true;
   }

   @Override
   public String getKey(TableContext element) {
      return "thread";
   }
}
