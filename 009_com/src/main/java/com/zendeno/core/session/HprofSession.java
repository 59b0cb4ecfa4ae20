/*
 * File session for HPROF heap dumps that reads end time, CPU data and method information from its
 * HprofLoader when one is set, and looks up thread records in the shared snapshot store.
 */
package com.zendeno.core.session;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.loader.HeapLoader;
import com.zendeno.core.loader.hprof.HprofLoader;
import com.zendeno.core.mapping.AgentMode;
import com.zendeno.core.source.FileFormat;
import com.zendeno.core.source.LoadOptions;
import com.zendeno.core.source.context.SourceContext;
import com.zendeno.core.state.SessionState;

import java.io.File;
import java.util.List;

public class HprofSession extends SessionBase {
   public HprofSession(SourceContext context, boolean verbose, File file, LoadOptions options, SessionState state, File snapshotFile, String title, boolean checked, AgentMode mode, File mappingFile) {
      super(context, verbose, file, options, state, snapshotFile, title, checked, mode, mappingFile);
   }

   @Override
   public FileFormat getFormat() {
      return FileFormat.HPROF;
   }

   @Override
   public long getEndTime() {
      HeapLoader loader = this.getLoader();
      // The loader timestamp is divided by 1000, so 5,000,000 becomes 5,000; without an
      // HprofLoader the superclass value is used.
      return loader instanceof HprofLoader ? ((HprofLoader)loader).getTimestamp() / 1000L : super.getEndTime();
   }

   @Override
   public boolean hasCpuData() {
      HeapLoader loader = this.getLoader();
      return loader instanceof HprofLoader ? ((HprofLoader)loader).hasCpuData() : false;
   }

   @Override
   public ThreadRecord findThread(long id) {
      synchronized(this.threadSnapshots) {
         // A negative id selects by index, so -3 reads index 3; the lock matches the one putThread
         // uses.
         return id < 0L ? this.getByIndex(-id) : this.threadSnapshots.find(id);
      }
   }

   @Override
   public List<ObjectLocation> getMethodInfos(long id, int count) {
      // Requires an HprofLoader to be set; any other loader fails the cast.
      HprofLoader loader = (HprofLoader)this.getLoader();
      return loader.getMethodInfos(id, count);
   }
}
