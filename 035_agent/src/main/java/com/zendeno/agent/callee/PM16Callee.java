/*
 * Bridges instrumented call sites to a CollectionProbe installed in a shared static field, so the
 * instrumented code depends only on these static methods and never on the probe type directly.
 * Every method follows the same pattern: read the field once, do nothing if it is null, otherwise
 * forward the arguments to the matching probe callback inside a catch of Throwable. Hooks come as
 * enter, exit and exception calls for one intercepted operation, and some operations only have an
 * enter hook. Variants that differ only by a suffix call the same probe method with a fixed
 * discriminator value (a boolean or an int).
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.mongo.jpa.CollectionProbe;

/**
 * Entry points called from instrumented code. Each forwards to the installed probe, if any,
 * and hands errors raised by the probe back to it instead of letting them reach the caller.
 */
public final class PM16Callee {

   /**
    * Shared by every hook in this class and read afresh on each call, so assigning it switches the
    * hooks on and setting it to null turns every hook into a no-op; it is not volatile, so the
    * shown code gives no guarantee about when other threads see a new value.
    */
   public static CollectionProbe probe;


   /**
    * Runs only on entry; there is no matching exit or exception hook here. Receives the
    * intercepted class plus three untyped arguments and passes them through in the same order.
    */
   public static void __ejt_i_enter_populateAttributes(Class __ejt_cls, Object arg0, Object arg1, Object arg2) throws Throwable {
      // Copying the field into a local means the null check and the call below use the same
      // reference, even if the field is reassigned by another thread in between.
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterPopulateAttributes(__ejt_cls, arg0, arg1, arg2);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * The _0 suffix maps to false and the _1 variant to true in the first argument of
    * enterAppendCall, so the probe tells the two instrumented sites apart through that flag alone.
    */
   public static void __ejt_i_enter_appendCall_0(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterAppendCall(false, __ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Pairs with the enter hook above; it passes no return value, only the intercepted class, with
    * the same false flag.
    */
   public static void __ejt_i_exit_appendCall_0(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitAppendCall(false, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Receives the throwable raised by the intercepted operation ahead of the class argument,
    * unlike the enter and exit hooks where the class comes first.
    */
   public static void __ejt_i_exception_appendCall_0(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionAppendCall(false, __ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter-only hook taking three arguments, forwarded unchanged.
    */
   public static void __ejt_i_enter_registerNewClone(Class __ejt_cls, Object arg0, Object arg1, Object arg2) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterRegisterNewClone(__ejt_cls, arg0, arg1, arg2);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Same probe method as the _0 variant, with the flag set to true.
    */
   public static void __ejt_i_enter_appendCall_1(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterAppendCall(true, __ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_appendCall_1(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitAppendCall(true, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_appendCall_1(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionAppendCall(true, __ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Start of an enter, exit and exception triple for one operation; the probe presumably keeps
    * whatever state links them, since nothing is stored here.
    */
   public static void __ejt_i_enter_basicExecuteCall(Class __ejt_cls, Object arg0, Object arg1, Object arg2) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterBasicExecuteCall(__ejt_cls, arg0, arg1, arg2);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_basicExecuteCall(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitBasicExecuteCall(__ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_basicExecuteCall(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionBasicExecuteCall(__ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * The _1 variant forwards true and the _0 variant below forwards false as the first argument;
    * both take one argument besides the class.
    */
   public static void __ejt_i_enter_executeBatched_1(Class __ejt_cls, Object arg0) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterExecuteBatched(true, __ejt_cls, arg0);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_executeBatched_1(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitExecuteBatched(true, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_executeBatched_1(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionExecuteBatched(true, __ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * The false counterpart of the batched hooks above.
    */
   public static void __ejt_i_enter_executeBatched_0(Class __ejt_cls, Object arg0) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterExecuteBatched(false, __ejt_cls, arg0);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_executeBatched_0(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitExecuteBatched(false, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_executeBatched_0(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionExecuteBatched(false, __ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * The suffix becomes the literal int 8 passed to enterManyToMany; the _9 hooks pass 9. This
    * operation has enter and exit hooks but no exception hook.
    */
   public static void __ejt_i_enter_manyToMany_8(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterManyToMany(8, __ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_manyToMany_8(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitManyToMany(8, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Same as the _8 hook with the discriminator 9.
    */
   public static void __ejt_i_enter_manyToMany_9(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterManyToMany(9, __ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_manyToMany_9(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitManyToMany(9, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter and exit pair without an exception hook.
    */
   public static void __ejt_i_enter_preQueryFlush(Class __ejt_cls, Object arg0) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterPreQueryFlush(__ejt_cls, arg0);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_preQueryFlush(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitPreQueryFlush(__ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter-only hook with two arguments.
    */
   public static void __ejt_i_enter_updateOrigin(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterUpdateOrigin(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter-only hook with three arguments.
    */
   public static void __ejt_i_enter_put(Class __ejt_cls, Object arg0, Object arg1, Object arg2) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterPut(__ejt_cls, arg0, arg1, arg2);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * The findInternal exit and exception hooks are declared before the enter hook; declaration
    * order has no effect on which is called.
    */
   public static void __ejt_i_exit_findInternal(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitFindInternal(__ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_findInternal(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionFindInternal(__ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter hook of the findInternal triple, with two arguments.
    */
   public static void __ejt_i_enter_findInternal(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterFindInternal(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * The second argument is cast to Object[] before the call; a null passes through as null, while
    * a non-array value throws ClassCastException inside the try and so reaches handleThrowable
    * instead of the caller.
    */
   public static void __ejt_i_enter_performDataModEvent(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterPerformDataModEvent(__ejt_cls, arg0, (Object[])arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Same cast to Object[] as the hook above, with the same handling of a null or mismatched
    * argument.
    */
   public static void __ejt_i_enter_addDataModEvent(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterAddDataModEvent(__ejt_cls, arg0, (Object[])arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Full enter, exit and exception triple with a single argument on entry.
    */
   public static void __ejt_i_enter_executeRead(Class __ejt_cls, Object arg0) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterExecuteRead(__ejt_cls, arg0);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_executeRead(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitExecuteRead(__ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_executeRead(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionExecuteRead(__ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter and exit pair with no exception hook.
    */
   public static void __ejt_i_enter_discoverAndPersist(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterDiscoverAndPersist(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_discoverAndPersist(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitDiscoverAndPersist(__ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter and exit pair; the argument count differs from the executeUpdate hook in the batch
    * callee class.
    */
   public static void __ejt_i_enter_executeUpdate(Class __ejt_cls, Object arg0) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterExecuteUpdate(__ejt_cls, arg0);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_executeUpdate(Class __ejt_cls) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.exitExecuteUpdate(__ejt_cls);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter-only hook with one argument; the last hook of this class.
    */
   public static void __ejt_i_enter_clearWritingMechanism(Class __ejt_cls, Object arg0) throws Throwable {
      CollectionProbe probe = PM16Callee.probe;
      if(probe != null) {
         try {
            probe.enterClearWritingMechanism(__ejt_cls, arg0);
         } catch (Throwable e) {
            PM16Callee.probe.handleThrowable(e);
         }
      }

   }
}
