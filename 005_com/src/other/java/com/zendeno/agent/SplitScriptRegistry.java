/*
 * Runs split scripts around instrumented calls and tracks the resulting split methods per thread.
 * loadConfiguration maps script ids to configurations. Each enter looks up the id, gets the
 * compiled script from the caller's resolver, and runs it to obtain a split name. That name
 * becomes a method id, which is pushed on the calling thread's stack and reported to the thread
 * manager when non-zero. exit pops the latest entry and closes it there, so enter and exit calls
 * must pair up on the same thread. setEnabled switches this on or off together with SplitProbes
 * and SplitSupport.
 */
package com.zendeno.agent;

import com.zendeno.agent.config.XmlUtil;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.core.split.SplitProbes;
import com.zendeno.agent.probe.support.SplitSupport;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.BoundedLongStack;
import com.zendeno.agent.util.collections.LongStack;
import com.zendeno.agent.util.collections.intmap.ProbeMap;
import com.zendeno.agent.util.collections.intmap.ProbeMapImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SplitScriptRegistry {
   /**
    * Read once, when the class loads, from the zendeno.debugSplit system property; script failures
    * are printed only when it is true.
    */
   private static final boolean debugSplit = Boolean.getBoolean("zendeno.debugSplit");
   /**
    * Replaced as a whole by loadConfiguration rather than changed in place, so a concurrent enter
    * reads either the old map or the new one.
    */
   public static ProbeMap<SplitScriptRegistry.SplitConfiguration> scripts = new ProbeMapImpl<>();
   /**
    * Each thread gets its own SplitCallState, created on its first enter or exit.
    */
   private static ThreadLocal<SplitScriptRegistry.SplitCallState> callStates = AsyncContextHelper.getHooks().createThreadLocal(new LegacyHooks.InitialValueSupplier<SplitScriptRegistry.SplitCallState>() {
      public SplitScriptRegistry.SplitCallState initialValue() {
         return new SplitScriptRegistry.SplitCallState();
      }
   });
   public static boolean enabled;

   /**
    * methodId stays 0 when splitting is disabled, when the id has no configuration, or when the
    * script yields no split name.
    */
   public static void enter(int scriptId, Class clazz, Object resolver, Object object, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
      long methodId = 0L;
      int index = 0;
      SplitScriptRegistry.SplitCallState state = callStates.get();

      try {
         if (enabled) {
            SplitScriptRegistry.SplitConfiguration configuration = scripts.get(scriptId);
            if (configuration != null) {
               index = configuration.index;
               methodId = configuration.enter(clazz, (SplitScriptRegistry.SplitScriptResolver)resolver, object, arg1, arg2, arg3, arg4, arg5);
            }
         }
      } finally {
         // always push, so that every exit() finds a matching entry
         state.pushSplit(methodId, index);
      }

   }

   /**
    * Follows the same flow as the five-argument form but hands the script an argument array.
    */
   public static void enter(int scriptId, Class clazz, Object resolver, Object object, Object[] args) {
      long methodId = 0L;
      int index = 0;
      SplitScriptRegistry.SplitCallState state = callStates.get();

      try {
         if (enabled) {
            SplitScriptRegistry.SplitConfiguration configuration = scripts.get(scriptId);
            if (configuration != null) {
               index = configuration.index;
               methodId = configuration.enter(clazz, (SplitScriptRegistry.SplitScriptResolver)resolver, object, args);
            }
         }
      } finally {
         state.pushSplit(methodId, index);
      }

   }

   /**
    * Must follow an enter on the same thread. Popping a 0 entry only removes it, without calling
    * the thread manager.
    */
   public static void exit() {
      SplitScriptRegistry.SplitCallState state = callStates.get();
      state.popSplit();
   }

   /**
    * ids pair by position with the element's enabled children. If either is null or the counts
    * differ, the result is an empty map, which clears all earlier scripts. For example, ids {5,
    * -7, 0} over three enabled children with compiled scripts give id 5 (offset 0, index 0,
    * withReturn false) and id 7 (offset 1, index 1, withReturn true); id 0 is skipped.
    */
   public static void loadConfiguration(XMLElement element, int[] ids) throws IOException {
      ProbeMapImpl map = new ProbeMapImpl<>();
      if (ids != null && element != null) {
         List children = enabledChildren(element);
         if (children.size() == ids.length) {
            for(int i = 0; i < ids.length; ++i) {
               int id = ids[i];
               // a negative id sets the flag handed to getSplitMethodId
               boolean withReturn = false;
               if (id < 0) {
                  // Integer.MIN_VALUE stays negative after negation, so the later id > 0 check
                  // drops it.
                  id = -id;
                  withReturn = true;
               }

               XMLElement child = (XMLElement)children.get(i);
               XMLElement scriptElement = XmlUtil.getChild(child, "script");
               if (scriptElement != null) {
                  String className = scriptElement.getStringAttribute("compiledClassName");
                  if (className != null && className.length() > 0 && id > 0) {
                     // scriptOffset is the number of configurations stored so far, while index is
                     // the child's position among the enabled children. The two differ once an
                     // earlier child has been skipped.
                     map.put(id, new SplitScriptRegistry.SplitConfiguration(className, map.size(), withReturn, i));
                  }
               }
            }
         }
      }

      scripts = map;
   }

   protected static List<XMLElement> enabledChildren(XMLElement element) {
      Vector children = element.getChildren();
      ArrayList result = new ArrayList();

      for(int i = 0; i < children.size(); ++i) {
         XMLElement child = (XMLElement)children.get(i);
         // A child without an enabled attribute counts as enabled.
         if (child.getBooleanAttribute("enabled", true)) {
            result.add(child);
         }
      }

      return result;
   }

   public static void setEnabled(boolean enabled) {
      SplitScriptRegistry.enabled = enabled;
      SplitProbes.setSplitEnabled(enabled);
      SplitSupport.setSplitEnabled(enabled);
   }

   /**
    * Holds one script's compiled class name, its offset for the resolver, the flag passed to
    * getSplitMethodId, and the index handed to the thread manager on entry.
    */
   private static class SplitConfiguration {
      private final String scriptName;
      private final int scriptOffset;
      private final boolean withReturn;
      public final int index;

      public SplitConfiguration(String scriptName, int scriptOffset, boolean withReturn, int index) {
         this.scriptName = scriptName;
         this.scriptOffset = scriptOffset;
         this.withReturn = withReturn;
         this.index = index;
      }

      public long enter(Class clazz, SplitScriptRegistry.SplitScriptResolver resolver, Object object, Object[] args) {
         String splitName = null;
         // A script error is swallowed and only printed when the zendeno.debugSplit system
         // property is set, so an entry still gets pushed.
         SplitScript script = resolver.resolve(this.scriptName, this.scriptOffset);
         // If the resolver returns null, no script runs and the method id is 0.
         if (script != null) {
            try {
               splitName = script.enter(SplitContext.get(), clazz, object, args);
            } catch (Throwable t) {
               if (SplitScriptRegistry.debugSplit) {
                  t.printStackTrace();
               }
            }
         }

         return this.resolveMethodId(splitName);
      }

      public long enter(Class clazz, SplitScriptRegistry.SplitScriptResolver resolver, Object object, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
         String splitName = null;
         SplitScript script = resolver.resolve(this.scriptName, this.scriptOffset);
         if (script != null) {
            try {
               splitName = script.enter(SplitContext.get(), clazz, object, arg1, arg2, arg3, arg4, arg5);
            } catch (Throwable t) {
               if (SplitScriptRegistry.debugSplit) {
                  t.printStackTrace();
               }
            }
         }

         return this.resolveMethodId(splitName);
      }

      /**
       * Yields 0 for a missing split name, which is the value pushSplit and popSplit treat as no
       * split.
       */
      private long resolveMethodId(String splitName) {
         return splitName != null ? ProbeHandler.getSplitMethodId(splitName, this.withReturn) : 0L;
      }

      @Override
      public String toString() {
         return "SplitConfiguration{scriptName='" + this.scriptName + '\'' + '}';
      }
   }

   public interface SplitScriptResolver {
      SplitScript resolve(String scriptName, int scriptOffset);
   }

   /**
    * Links a per-thread stack of method ids to the shared thread manager. The stack holds every
    * pushed id, whether zero or not.
    */
   private static class SplitCallState {
      private final LongStack stack = new BoundedLongStack(3);
      private final ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();

      public void pushSplit(long methodId, int index) {
         if (methodId != 0L) {
            // Only non-zero ids are entered in the thread manager, which popSplit mirrors by
            // exiting only non-zero ids.
            this.threadManager.enterSpecialMethod(methodId, index, true, false);
         }

         this.stack.push(methodId);
      }

      public void popSplit() {
         long methodId = this.stack.pop(0L);
         if (methodId != 0L) {
            this.threadManager.exitInterceptionMethod(methodId, null);
         }

      }
   }
}
