/*
 * Connects the frontend to a snapshot loader over a loopback socket in place of a live agent. The
 * constructor picks a free local port and builds a SnapshotTask. startLoadThread runs that task on
 * its own thread, and the task's exit callback stores the port it reports and starts this
 * connection. run then blocks until one PendingError arrives: an empty one without retry goes on
 * to the inherited protocol, and one carrying a message or throwable ends in an
 * UNRECOVERABLE_ERROR event. The GET_LOAD_DATA reply then sets the protocol version that gates
 * several steps below.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.ProbeDescriptor;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.comm.analysis.store.DataSetStore;
import com.zendeno.core.comm.data.ErrorData;
import com.zendeno.core.data.FrontendDataReader;
import com.zendeno.core.data.LoadInfo;
import com.zendeno.core.data.MethodDescRegistry;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.session.SessionSource;
import com.zendeno.core.model.SessionWriter;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.SocketFactory;

public class LoadConnection extends SocketConnection implements SessionSource {
   /**
    * An empty entry, with both message and error null, is the signal for run to go on; retry then
    * decides whether the inherited run executes at all.
    */
   private static class PendingError {
      private final Throwable error;
      private final String message;
      private final boolean retry;

      private PendingError(String message, Throwable error, boolean retry) {
         this.error = error;
         this.message = message;
         this.retry = retry;
      }
   }

   public static final int INITIAL_VERSION = 1;
   /**
    * Guards the handoff between setHeapAnalysis and awaitResult so a waiting reader is woken once
    * a result is set.
    */
   private final Object lock = new Object();
   protected SnapshotTask loader;
   protected SessionWriter dataStore;
   protected int protocolVersion;
   /**
    * Maps old method ids to new ones; it is taken from the load reply and consumed only once, by
    * remapMethodIds.
    */
   private Long2LongMap nameMap;
   /**
    * Capacity one, so run acts on exactly one pending entry.
    */
   private ArrayBlockingQueue<PendingError> pendingErrors;
   private LoadInfo loadInfo;
   private boolean instrumentationDisabled;
   private final DataSetStore dataSetStore = new DataSetStore();
   private long startTime;

   public LoadConnection(ConnectionListener callback, boolean largeVersion, final File baseDir, Session settings, SessionWriter dataStore, File sessionFile, String sessionTitle, boolean isNew, ObfuscatorType archive, File parallelArchiveBaseDir) {
      // Passing port -1 makes the SocketConnection constructor call resolvePort, which selects the
      // loopback host and a free port; 10000 becomes the maximum number of connect attempts.
      super(callback, (String)null, -1, 10000, false, SocketFactory.getDefault());
      this.pendingErrors = new ArrayBlockingQueue(1);
      this.useLoopbackHost();
      // Note the argument order: the third value passed is largeVersion, which lands in the
      // createLoadPerformer parameter named isNew.
      this.loader = this.createLoadPerformer(baseDir, settings, largeVersion, sessionFile, sessionTitle, isNew, archive, parallelArchiveBaseDir, new SnapshotTask.ExitCallback() {
         public void run(int port) {
            try {
               // Replaces the free port chosen at construction with the port the loader reports,
               // and this must happen before start connects.
               setPort(port);
               LoadConnection.this.start();
            } catch (Throwable e) {
               e.printStackTrace();
            }

         }
      });
      this.dataStore = dataStore;
   }

   @Override
   public void startLoadThread() {
      Thread th = new Thread(this.loader, "zendeno_LoadPerformer");
      th.start();
   }

   public void reportError(String msg, Throwable e, boolean stopImmediately) {
      // offer does not block: if an entry is already waiting in the one-slot queue, this one is
      // dropped.
      this.pendingErrors.offer(new PendingError(msg, e, stopImmediately));
   }

   @Override
   public void run() {
      try {
         // take blocks until reportError has been called; the first entry decides whether the
         // socket protocol runs.
         PendingError pendingError = (PendingError)this.pendingErrors.take();
         if(pendingError.error == null && pendingError.message == null) {
            if(!pendingError.retry) {
               super.run();
            }
         } else {
            if(pendingError.error != null) {
               pendingError.error.printStackTrace();
            }

            this.fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNRECOVERABLE_ERROR, new ErrorData(pendingError.message, pendingError.error, this.sourceFile)));
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   public int getProtocolVersion() {
      return this.protocolVersion;
   }

   public File getDataDir() {
      return this.loader.getSnapshotFile();
   }

   public boolean isLargeVersion() {
      // Values above 10000 count as large; for example 69 gives false and 10001 gives true.
      return this.protocolVersion > 10000;
   }

   public SnapshotFormat getProductKind() {
      return SnapshotFormat.ZENDENO;
   }

   public boolean isLoadComplete() {
      return this.loader.canLoadFromFile();
   }

   protected SnapshotTask createLoadPerformer(File baseDir, Session settings, boolean isNew, File file, String sessionTitle, boolean isOpenNew, ObfuscatorType archive, File parallelArchiveBaseDir, SnapshotTask.ExitCallback exitCallback) {
      return new SnapshotLoader(baseDir, this, settings, file, sessionTitle, isNew, isOpenNew, archive, parallelArchiveBaseDir, exitCallback);
   }

   @Override
   protected boolean requestLoadData() {
      // Starts the load; createCommand builds the reader for this command and readResponse handles
      // its result.
      this.dispatchMessage(CommandType.GET_LOAD_DATA);
      return true;
   }

   @Override
   protected ProfilingData readResponse(ProfilingData aData, Command command) throws IOException {
      ProfilingData data = super.readResponse(aData, command);
      if(data instanceof FrontendDataReader) {
         FrontendDataReader loadData = (FrontendDataReader)data;
         this.protocolVersion = loadData.getVersion();
         // Versions below 69 lift the read limit to Integer.MAX_VALUE. The capability set is then
         // enabled only for versions 36 through 10000: 50 enables it, while 20 or 10001 disables
         // it.
         if(this.protocolVersion < 69) {
            this.readLimit = 2147483647;
         }

         ((JvmtiCapabilities)this.capabilities).setEnabled(!this.isLargeVersion() && this.protocolVersion >= 36);
         // The loader receives the chunk before the id remapper and load info are copied out of
         // the reply.
         this.loader.handleChunk(loadData);
         this.nameMap = loadData.getIdRemapper();
         this.loadInfo = loadData.getLoadInfo();
      }

      return data;
   }

   @Override
   protected void remapMethodIds(MethodDescRegistry registry) {
      // Runs only once per reply, because nameMap is cleared at the end; the registry then
      // resolves new ids through the override map.
      if(this.nameMap != null) {
         final Long2ObjectOpenHashMap map = new Long2ObjectOpenHashMap();
         for(FrameRef desc : registry.getMethodDescs()) {
               if(desc != null && desc.getMethodSignature() != null) {
                  long newId = nameMap.get(desc.getId());
                  // Descriptors whose id maps to 0 are left out of the override map.
                  if(newId != 0L) {
                     map.put(newId, desc);
                  }
               }
         }
         registry.setOverrideMap(map);
         this.nameMap = null;
      }

   }

   @Override
   public void setHeapAnalysis(AbstractHeapAnalysis bootstrapData) {
      synchronized(this.lock) {
         super.setHeapAnalysis(bootstrapData);
         // Wakes any thread blocked in awaitResult, which holds the same lock.
         this.lock.notifyAll();
      }
   }

   @Override
   protected AbstractHeapAnalysis awaitResult() {
      synchronized(this.lock) {
         // Waits a single time when no result has been set yet, then returns whatever the parent
         // holds after waking.
         if(super.awaitResult() == null) {
            try {
               this.lock.wait();
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         return super.awaitResult();
      }
   }

   @Override
   protected ProbeDescriptor createProbe(int handleId, boolean isEvent) {
      // With instrumentation disabled, every probe is created as a non-event probe, whatever the
      // caller asked for.
      return super.createProbe(handleId, isEvent && !this.instrumentationDisabled);
   }

   public void setInstrumentationDisabled(boolean instrumentationDisabled) {
      this.instrumentationDisabled = instrumentationDisabled;
   }

   @Override
   public ProfilingData createCommand(Command command) throws IOException {
      ProfilingData result;
      switch(command.type) {
      case GET_LOAD_DATA:
         // The data store is attached to this connection before the reader that fills it is
         // created.
         this.dataStore.attach((SessionSource) this);
         result = new FrontendDataReader(this.dataStore, this.loader, this);
         break;
      default:
         result = super.createCommand(command);
      }

      return result;
   }

   @Override
   public boolean bindsLocalPort() {
      // Returning false stops tryConnect from binding the zendeno.localPort property for loader
      // connections.
      return false;
   }

   public File getSourceFile() {
      return this.sourceFile;
   }

   public void readSpecial(DataInput in, int protocolVersion) throws IOException {
      this.specialData.read(in, protocolVersion);
   }

   public LoadInfo getLoadInfo() {
      return this.loadInfo;
   }

   public DataSetStore getDataSetStore() {
      return this.dataSetStore;
   }

   /**
    * The start time of the loaded session, as the loader's reply gives it.
    */
   public long getStartTime() {
      return this.startTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   /**
    * The charts of the loaded session stay available while the connection to the loader is up.
    */
   public boolean isActive() {
      return this.isConnected();
   }

   public void setMode(BaseConnection.Mode mode) {
      this.mode = mode;
   }

   public void setChannel(ProbeBitmap channel) {
      this.probeBitmap = channel;
   }

   @Override
   protected void afterCommand(Command command) {
      super.afterCommand(command);
      // Below version 61, each command is completed right after it runs rather than waiting for a
      // separate completion.
      if(this.protocolVersion < 61) {
         this.completeCommand(command);
      }

   }
}
