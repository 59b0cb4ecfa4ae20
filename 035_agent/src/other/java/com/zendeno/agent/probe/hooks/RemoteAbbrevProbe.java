/*
 * Propagates a call site tag across remote calls. On the sending side a call site is entered and
 * its remote string is written under a key prefix, either into the message's abbreviation list or
 * into an invocation context map. On the receiving side the tag is read back from the
 * abbreviations, a trailing argument map or a returned context, and an interception is entered for
 * it. Per-thread state holds the current call site id, the interceptor id and a suppression flag.
 * Exit methods take and clear an id and close the handler call only when it was nonzero. Target
 * objects are reached by reflection through a per-thread cache: each access is tried with the
 * accessor flag false and repeated with true when an IllegalArgumentException is thrown.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.structures.RemoteTag;
import com.zendeno.agent.util.HookSpec;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.agent.util.reflect.ReflectiveAccessor;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class RemoteAbbrevProbe extends BaseProbe {
   /**
    * Holds the same text as the prefix the no-argument constructor assigns.
    */
   private static final String REMOTE_ABBREV_KEY = "__ejt.rcs";
   public static final String PROCESS_ABBREV_KEY = "__ejt.pcs";
   /**
    * Filled lazily through initialValue on a thread's first get, so each thread keeps its own ids,
    * flag and reflector cache.
    */
   private ThreadLocal<RemoteAbbrevProbe.ThreadState> threadState;
   /**
    * Put in front of the call site's remote string in abbreviations, and used on its own as the
    * key in context maps, so the read and write sides must share it.
    */
   private final String abbrevKeyPrefix;

   /**
    * Takes a caller-chosen prefix and passes false to the base probe, whereas the no-argument
    * constructor passes true and uses the default prefix.
    */
   public RemoteAbbrevProbe(String var1) {
      super(false);
      this.threadState = new ThreadLocal() {
         protected RemoteAbbrevProbe.ThreadState createThreadState() {
            return new RemoteAbbrevProbe.ThreadState();
         }

         @Override
         protected Object initialValue() {
            return this.createThreadState();
         }
      };
      this.abbrevKeyPrefix = var1;
   }

   public RemoteAbbrevProbe() {
      super(true);
      this.threadState = new ThreadLocal() {
         protected RemoteAbbrevProbe.ThreadState createThreadState() {
            return new RemoteAbbrevProbe.ThreadState();
         }

         @Override
         protected Object initialValue() {
            return this.createThreadState();
         }
      };
      this.abbrevKeyPrefix = "__ejt.rcs";
   }

   private RemoteAbbrevProbe.ThreadState getState() {
      return this.threadState.get();
   }

   /**
    * While the flag is set, enterCallSite2 records no call site; only resumeTracking clears it,
    * and the context-based entry paths do not check it.
    */
   public void suppressTracking(Class var1, Object var2) {
      this.getState().suppressed = true;
   }

   public void resumeTracking(Class var1) {
      this.getState().suppressed = false;
   }

   /**
    * Writes only when this thread has an active call site (id nonzero) and a message object was
    * passed.
    */
   public void addAbbrevToCall(Class var1, Object var2, Object var3) {
      if (this.isRemoteTracking()) {
         RemoteAbbrevProbe.ThreadState var4 = this.getState();
         int var5 = var4.callSiteId;
         if (var5 != 0 && var3 != null) {
            try {
               this.writeRemoteAbbrev(var4, false, var3, var5);
            } catch (IllegalArgumentException var7) {
               this.writeRemoteAbbrev(var4, true, var3, var5);
            }

         }
      }
   }

   // Appends the current call site tag to the outgoing message abbreviations.
   private void writeRemoteAbbrev(RemoteAbbrevProbe.ThreadState var1, boolean var2, Object var3, int var4) {
      ReflectionCache var5 = (ReflectionCache)var1.getReflector(var3, var2);
      // Each method slot starts at the sentinel, so findMethod runs once per cache and later calls
      // reuse the resolved method.
      if (var5.getAbbrevsMethod == ReflectiveAccessor.UNRESOLVED_METHOD) {
         var5.getAbbrevsMethod = ReflectionUtil.findMethod(var3.getClass(), "getAbbrevs", new Class[0]).method;
      }

      Object var6 = var5.invoke(var2, var5.getAbbrevsMethod, var3);
      // A null abbreviation holder means nothing is written for this message.
      if (var6 != null) {
         if (var5.addAbbrevMethod == ReflectiveAccessor.UNRESOLVED_METHOD) {
            var5.addAbbrevMethod = ReflectionUtil.findMethod(var6.getClass(), "addAbbrev", new Class[]{Object.class}).method;
         }

         // The added entry is the prefix followed directly by CallSite.getRemoteString of the call
         // site id.
         var5.invoke(var2, var5.addAbbrevMethod, var6, this.abbrevKeyPrefix + CallSite.getRemoteString(var4));
      }

   }

   // Looks for a call site tag among the incoming message abbreviations.
   private RemoteTag readRemoteAbbrev(RemoteAbbrevProbe.ThreadState var1, boolean var2, Object var3) {
      ReflectionCache var4 = (ReflectionCache)var1.getReflector(var3, var2);
      // Unlike the write path, this reads the abbrevs field of the object that getAbbrevs returns,
      // not that object itself.
      Object var5 = var4.getAbbrevs(var2, var3);
      // Any result that is not a Collection, including null, leads to a null tag.
      if (var5 instanceof Collection) {
         Iterator var6 = ((Collection)var5).iterator();

         while(var6.hasNext()) {
            Object var7 = var6.next();
            if (var7 instanceof String) {
               String var8 = (String)var7;
               // The first matching string wins; with the default prefix, which is 9 characters
               // long, parsing starts at index 9.
               if (var8.startsWith(this.abbrevKeyPrefix)) {
                  return RemoteTag.parse(var8.substring(this.abbrevKeyPrefix.length()));
               }
            }
         }
      }

      return null;
   }

   /**
    * A found tag opens an interception whose id is kept for exitInterception, exitWithContext or
    * exitInterceptionOnThrow to close.
    */
   public void enterRemoteInterception(Class var1, Object var2, Object var3) {
      if (this.isRemoteTracking() && var3 != null) {
         RemoteAbbrevProbe.ThreadState var4 = this.getState();
         RemoteTag var5;
         try {
            var5 = this.readRemoteAbbrev(var4, false, var3);
         } catch (IllegalArgumentException var7) {
            var5 = this.readRemoteAbbrev(var4, true, var3);
         }

         if (var5 != null) {
            var4.interceptorId = this.getInterceptorRecorder().getHandler().enterInterceptionMethod(var5, 5, false);
         }
      }

   }

   public void exitInterception(Class var1) {
      this.endInterception();
   }

   /**
    * Only the last argument is inspected and only if it is a Map; for arguments {a, b, map} just
    * map is read.
    */
   public void readContextFromArgs(Class var1, Object var2, Object[] var3) {
      if (this.isRemoteTracking() && var3 != null && var3.length > 0 && var3[var3.length - 1] instanceof Map) {
         this.applyRemoteContext((Map)var3[var3.length - 1]);
      }

   }

   /**
    * The value under the prefix key must be a String that parses to a tag, and nothing is entered
    * while this thread has a nonzero callSiteId.
    */
   private void applyRemoteContext(Map var1) {
      Object var2 = var1.get(this.abbrevKeyPrefix);
      if (var2 instanceof String) {
         RemoteTag var3 = RemoteTag.parse((String)var2);
         RemoteAbbrevProbe.ThreadState var4 = this.getState();
         if (var3 != null && var4.callSiteId == 0) {
            var4.interceptorId = this.getInterceptorRecorder().getHandler().enterInterceptionMethod(var3, 5, false);
         }
      }

   }

   public void exitWithContext(Class var1) {
      this.endInterception();
   }

   /**
    * The id is cleared before the handler exit, so a second exit on the same thread sees 0 and
    * does nothing.
    */
   private void endInterception() {
      long var1 = this.getState().takeInterceptorId();
      if (var1 != 0L) {
         this.getInterceptorRecorder().getHandler().exitInterceptionMethod(var1, (Throwable)null);
      }

   }

   /**
    * Names the call site after the class and the given method name; a 0 result leaves
    * addAbbrevToCall inactive.
    */
   public void enterCallSite2(String var1, Class var2, Object var3) {
      if (this.isRemoteTrackingUpdatePossible()) {
         RemoteAbbrevProbe.ThreadState var4 = this.getState();
         if (!var4.suppressed) {
            var4.callSiteId = this.getInterceptorRecorder().getHandler().enterCallSite(var2.getName(), var1, false);
         }

      }
   }

   public void exitCallSite2(String var1, Class var2) {
      this.endCallSite();
   }

   /**
    * The map comes from var3's getContextData method.
    */
   public void enterCallSiteFromContext(Class var1, Object var2, Object var3) {
      if (this.isRemoteTrackingUpdatePossible()) {
         RemoteAbbrevProbe.ThreadState var4 = this.getState();
         Map var5 = var4.getContextMap(var3);
         this.putRemoteCallSite(var1, var4, var5);
      }

   }

   /**
    * A null map means no call site is entered. The site is always named processInvocation for the
    * given class. The id is stored even when 0, but only a nonzero id is written into the map,
    * where applyRemoteContext on the receiving side reads it back.
    */
   public void putRemoteCallSite(Class var1, RemoteAbbrevProbe.ThreadState var2, Map var3) {
      if (var3 != null) {
         int var4 = this.getInterceptorRecorder().getHandler().enterCallSite(var1.getName(), "processInvocation", false);
         var2.callSiteId = var4;
         if (var4 != 0) {
            var3.put(this.abbrevKeyPrefix, CallSite.getRemoteString(var4));
         }

      }
   }

   public void exitCallSiteOnReturn(Class var1) {
      this.endCallSite();
   }

   /**
    * Takes var3's getContextData result and applies it only if it is a Map.
    */
   public void applyContextFromReturn(Class var1, Object var2, Object var3) {
      if (this.isRemoteTracking() && var3 != null) {
         Object var4 = this.getState().getContextData(var3);
         if (var4 instanceof Map) {
            this.applyRemoteContext((Map)var4);
         }
      }

   }

   public void exitInterceptionOnThrow(Class var1) {
      this.endInterception();
   }

   /**
    * The map is reached through getClientInvocationContext and then getContextData; a null client
    * context yields a null map and so no call site.
    */
   public void putCallSiteFromState(Class var1, Object var2, Object var3) {
      if (this.isRemoteTrackingUpdatePossible() && var3 != null) {
         RemoteAbbrevProbe.ThreadState var4 = this.getState();
         Map var5 = var4.getRemoteContext(var3);
         this.putRemoteCallSite(var1, var4, var5);
      }

   }

   public void exitCallSiteOnThrow(Class var1) {
      this.endCallSite();
   }

   /**
    * Read-and-clear keeps the handler's exitCallSite to at most one call per recorded id.
    */
   private void endCallSite() {
      int var1 = this.getState().takeCallSiteId();
      if (var1 != 0) {
         this.getInterceptorRecorder().getHandler().exitCallSite();
      }

   }

   /**
    * Target classes appear in both slash and dot form, and the three server reference entries
    * share the hook name wlServer.
    */
   public InterceptionMethod[] getInterceptionMethods() {
      return new InterceptionMethod[]{(new HookSpec("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs", "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144)).withName("wlWriteMsgAbbrevs").withArguments(new int[]{0}), (new HookSpec("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V", 16640)).withName("client_sendOneWay"), (new HookSpec("weblogic/rjvm/BasicOutboundRequest", "sendReceive", (String)null, 16640)).withName("client_sendReceive"), (new HookSpec("weblogic/rjvm/BasicOutboundRequest", "sendAsync", (String)null, 16640)).withName("client_sendAsync"), (new HookSpec("weblogic/rmi/internal/BasicServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)).withName("wlServer").withArguments(new int[]{1}), (new HookSpec("weblogic/rmi/internal/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)).withName("wlServer").withArguments(new int[]{1}), (new HookSpec("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)).withName("wlServer").withArguments(new int[]{1}), (new HookSpec("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640)).withName("wlLookup"), (new HookSpec("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640)).withName("jbClient").withArguments(new int[]{0}), (new HookSpec("org.jboss.ejb.protocol.remote.RemoteEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640)).withName("jbClient11").withArguments(new int[]{0}), (new HookSpec("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler", "invokeMethod", (String)null, 16640)).withName("jbServer").withArgumentArray(), (new HookSpec("org.jboss.as.ejb3.remote.AssociationImpl", "invokeWithIdentity", "(Lorg/jboss/as/ee/component/ComponentView;Lorg/jboss/invocation/InterceptorContext;Lorg/wildfly/security/auth/server/SecurityIdentity;)Ljava/lang/Object;", 16640)).withName("jbServer11").withArguments(new int[]{1})};
   }

   /**
    * Each slot starts at an UNRESOLVED sentinel; every lookup receives the current slot and the
    * result is stored back into it.
    */
   static class ReflectionCache extends ReflectiveAccessor {
      private Method contextDataMapMethod;
      private Method getAbbrevsMethod;
      private Method addAbbrevMethod;
      /**
       * Kept apart from getAbbrevsMethod: this slot comes from lookupDeclaredMethod on the read
       * path, the other from ReflectionUtil.findMethod on the write path.
       */
      private Method getAbbrevsMethodLookup;
      private Field abbrevsField;
      public Method clientInvocationContextMethod;
      public Method contextDataMethod;
      public Method contextDataObjMethod;

      ReflectionCache() {
         this.contextDataMapMethod = UNRESOLVED_METHOD;
         this.getAbbrevsMethod = UNRESOLVED_METHOD;
         this.addAbbrevMethod = UNRESOLVED_METHOD;
         this.getAbbrevsMethodLookup = UNRESOLVED_METHOD;
         this.abbrevsField = UNRESOLVED_FIELD;
         this.clientInvocationContextMethod = UNRESOLVED_METHOD;
         this.contextDataMethod = UNRESOLVED_METHOD;
         this.contextDataObjMethod = UNRESOLVED_METHOD;
      }

      /**
       * Two hops, getClientInvocationContext and then getContextData on its result; null if the
       * first returns null.
       */
      public Map getClientContextData(boolean var1, Object var2) {
         this.clientInvocationContextMethod = this.lookupMethod(this.clientInvocationContextMethod, var2.getClass(), "getClientInvocationContext");
         Object var3 = this.invoke(var1, this.clientInvocationContextMethod, var2);
         if (var3 != null) {
            this.contextDataMethod = this.lookupMethod(this.contextDataMethod, var3.getClass(), "getContextData");
            return (Map)this.invoke(var1, this.contextDataMethod, var3);
         } else {
            return null;
         }
      }

      /**
       * Calls the same getContextData method as getContextDataMap but keeps its own slot and does
       * not cast the result.
       */
      public Object getContextDataObject(boolean var1, Object var2) {
         this.contextDataObjMethod = this.lookupMethod(this.contextDataObjMethod, var2.getClass(), "getContextData");
         return this.invoke(var1, this.contextDataObjMethod, var2);
      }

      public Map getContextDataMap(boolean var1, Object var2) {
         this.contextDataMapMethod = this.lookupMethod(this.contextDataMapMethod, var2.getClass(), "getContextData");
         // A non-null result that is not a Map throws ClassCastException here.
         return (Map)this.invoke(var1, this.contextDataMapMethod, var2);
      }

      public Object getAbbrevs(boolean var1, Object var2) {
         this.getAbbrevsMethodLookup = this.lookupDeclaredMethod(this.getAbbrevsMethodLookup, var2.getClass(), "getAbbrevs");
         Object var3 = this.invoke(var1, this.getAbbrevsMethodLookup, var2);
         if (var3 != null) {
            this.abbrevsField = this.lookupField(this.abbrevsField, var3.getClass(), "abbrevs");
            return this.readField(var1, this.abbrevsField, var3);
         } else {
            return null;
         }
      }
   }

   /**
    * One per thread, holding the ids that enter and exit hooks hand to each other plus the
    * reflector cache.
    */
   private static class ThreadState extends ReflectiveAccessor.ReflectorHolder {
      public int callSiteId;
      public long interceptorId;
      private boolean suppressed;

      private ThreadState() {
      }

      protected RemoteAbbrevProbe.ReflectionCache createReflector() {
         return new RemoteAbbrevProbe.ReflectionCache();
      }

      public int takeCallSiteId() {
         int var1 = this.callSiteId;
         this.callSiteId = 0;
         return var1;
      }

      public long takeInterceptorId() {
         long var1 = this.interceptorId;
         this.interceptorId = 0L;
         return var1;
      }

      /**
       * Each accessor below tries the reflector for false and, on IllegalArgumentException,
       * repeats the call with the reflector for true.
       */
      public Map getRemoteContext(Object var1) {
         try {
            return ((ReflectionCache)this.getReflector(var1, false)).getClientContextData(false, var1);
         } catch (IllegalArgumentException var3) {
            return ((ReflectionCache)this.getReflector(var1, true)).getClientContextData(true, var1);
         }
      }

      public Object getContextData(Object var1) {
         try {
            return ((ReflectionCache)this.getReflector(var1, false)).getContextDataObject(false, var1);
         } catch (IllegalArgumentException var3) {
            return ((ReflectionCache)this.getReflector(var1, true)).getContextDataObject(true, var1);
         }
      }

      public Map getContextMap(Object var1) {
         try {
            return ((ReflectionCache)this.getReflector(var1, false)).getContextDataMap(false, var1);
         } catch (IllegalArgumentException var3) {
            return ((ReflectionCache)this.getReflector(var1, true)).getContextDataMap(true, var1);
         }
      }

      @Override
      protected Object newReflector() {
         return this.createReflector();
      }
   }
}
