/*
 * Bridges instrumented call sites to a BatchProbe kept in a shared static field, so instrumented
 * code only needs these static methods. Each method reads the field once, returns quietly when it
 * is null, and otherwise forwards its arguments to the matching probe callback inside a catch of
 * Throwable. Operations get enter, exit and exception hooks, or only some of them. A few hooks
 * narrow an untyped argument with a cast, and one passes the intercepted method's return value.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.mongo.jpa.BatchProbe;

/**
 * Entry points called from instrumented code. Each forwards to the installed probe, if any,
 * and hands errors raised by the probe back to it instead of letting them reach the caller.
 */
public final class PM17Callee {

   /**
    * Read by every hook on each call; assigning it activates the hooks and null disables them all.
    * Not volatile, so the shown code does not say when other threads see a change.
    */
   public static BatchProbe probe;


   /**
    * Starts an enter and exit pair; the local copy keeps the null check and the call on the same
    * reference.
    */
   public static void __ejt_i_enter_preFlush(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterPreFlush(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_preFlush(Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitPreFlush(__ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter and exit pair with two arguments on entry.
    */
   public static void __ejt_i_enter_fieldMapping(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterFieldMapping(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_fieldMapping(Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitFieldMapping(__ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter and exit pair with one argument on entry.
    */
   public static void __ejt_i_enter_flush(Class __ejt_cls, Object arg0) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterFlush(__ejt_cls, arg0);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_flush(Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitFlush(__ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter and exit pair; errors from the probe, including Errors, go to handleThrowable, and
    * anything it throws reaches the caller.
    */
   public static void __ejt_i_enter_executeBatch(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterExecuteBatch(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_executeBatch(Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitExecuteBatch(__ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter-only hook with two arguments.
    */
   public static void __ejt_i_enter_afterAdd(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterAfterAdd(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Exception hook: the throwable from the intercepted operation comes first, then the class.
    */
   public static void __ejt_i_exception_find(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionFind(__ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * The second argument is cast to Class; null passes as null, but any other type throws
    * ClassCastException inside the try, which then goes to handleThrowable.
    */
   public static void __ejt_i_enter_find(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterFind(__ejt_cls, arg0, (Class)arg1);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_find(Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitFind(__ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_enter_afterPut(Class __ejt_cls, Object arg0, Object arg1, Object arg2) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterAfterPut(__ejt_cls, arg0, arg1, arg2);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Unlike the other exit hooks it receives the intercepted method's return value ahead of the
    * class and passes both on unchanged.
    */
   public static void __ejt_i_exit_rowOrigin(Object __ejt_returnValue, Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitRowOrigin(__ejt_returnValue, __ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter-only hook with two arguments.
    */
   public static void __ejt_i_enter_initialize(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterInitialize(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Enter-only hook with three arguments.
    */
   public static void __ejt_i_enter_addBatch(Class __ejt_cls, Object arg0, Object arg1, Object arg2) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterAddBatch(__ejt_cls, arg0, arg1, arg2);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Exit and exception hooks of the execute triple, declared before its enter hook.
    */
   public static void __ejt_i_exit_execute(Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitExecute(__ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_execute(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionExecute(__ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_enter_execute(Class __ejt_cls, Object arg0) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterExecute(__ejt_cls, arg0);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   /**
    * Takes two arguments on entry, one more than the executeUpdate hook in the collection callee
    * class, and forms a full enter, exit and exception triple.
    */
   public static void __ejt_i_enter_executeUpdate(Class __ejt_cls, Object arg0, Object arg1) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.enterExecuteUpdate(__ejt_cls, arg0, arg1);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exit_executeUpdate(Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exitExecuteUpdate(__ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }

   public static void __ejt_i_exception_executeUpdate(Throwable __ejt_throwable, Class __ejt_cls) throws Throwable {
      BatchProbe probe = PM17Callee.probe;
      if(probe != null) {
         try {
            probe.exceptionExecuteUpdate(__ejt_throwable, __ejt_cls);
         } catch (Throwable e) {
            PM17Callee.probe.handleThrowable(e);
         }
      }

   }
}
