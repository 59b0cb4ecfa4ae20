/*
 * Writes a heap dump to a file by one of two routes chosen by JVM vendor: on IBM OpenJ9 through an
 * internal dump method opened by reflection, and on other JVMs through the native
 * alternativeHprof0. isAlternativeHeapDumpPossible and alternativeHeapDump make the same vendor
 * choice, and each dump path re-checks whether it is possible. The OpenJ9 lookup result is cached
 * in a volatile holder, and a holder with a null method records a failed lookup so it is not
 * retried. Native dumps run one at a time under the class lock.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.ThreadSupportProvider;

import java.lang.reflect.Method;

public class HotspotManagement {

    static {
        try {
            NativeAgentMethods.register(HotspotManagement.class, 24);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Null means the lookup has not run yet.
     */
    private static volatile TriggerDumpsHolder ibmTriggerDumpsImplHolder=null;

    private static native boolean alternativeHprof0 (String fileName, boolean live) throws Exception;

    /**
     * Checks whether {@link #alternativePhd(String)} (IBM JVMs) or {@link #alternativeHprof(String, boolean)}
     * (other JVMs) can be used.
     */
    public static boolean isAlternativeHeapDumpPossible() {
        if (JavaVersion.isIbm()) return isAlternativePhdPossible();
        return isAlternativeHprofPossible();
    }

    public static boolean alternativeHeapDump(String fileName, boolean live) throws Exception {
        // The live flag is ignored on IBM JVMs.
        if (JavaVersion.isIbm()) return alternativePhd(fileName);
        return alternativeHprof(fileName, live);
    }

    //-------------- IBM alternative PHD --------------

    private static boolean isAlternativePhdPossible() {
        if (JavaVersion.isIbm() && JavaVersion.isOpenJ9()) {
            if (ibmTriggerDumpsImplHolder==null) {
                try {
                    Class clazz=Class.forName("openj9.internal.tools.attach.target.DiagnosticUtils");
                    Method method=clazz.getDeclaredMethod("triggerDumpsImpl", new Class[] {String.class, String.class});
                    ThreadSupportProvider.getSupport().setAccessible(method, true);
                    ibmTriggerDumpsImplHolder=new TriggerDumpsHolder(method);
                } catch(Throwable t) {
                    ibmTriggerDumpsImplHolder=new TriggerDumpsHolder(null);
                }
            }
            // The volatile field is read once into a local so the null checks use a single holder.
            TriggerDumpsHolder holder=ibmTriggerDumpsImplHolder;
            return holder!=null && holder.method!=null;
        }
        
        return false;
    }

    private static boolean alternativePhd(String fileName) {
        try {
            if (!isAlternativePhdPossible()) return false;
            TriggerDumpsHolder holder=ibmTriggerDumpsImplHolder;
            if (holder==null) return false;
            Method method=holder.method;
            if (method==null) return false;
            // Static method, so the receiver is null; the first argument names the target file.
            method.invoke(null, new Object [] {"heap:file="+fileName, "heapDumpToFile"});
            return true;
        } catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    //-------------- non-IBM alternative HPROF --------------

    private static boolean isAlternativeHprofPossible() {
        // Requires a non-IBM JVM at Java 11 or later on Windows, Linux or macOS.
        boolean possible=!JavaVersion.isIbm() && JavaVersion.javaMajorVersion>=11 &&
                (AgentEnvironment.isWindows() || AgentEnvironment.isLinux() || AgentEnvironment.isMacOS());

        return possible;
    }

    private static boolean alternativeHprof(String fileName, boolean live) throws Exception {
        if (isAlternativeHprofPossible()) {
            // Native exceptions propagate to the caller, unlike the PHD path, which prints them
            // and returns false.
            synchronized (HotspotManagement.class) {
                boolean result = alternativeHprof0(fileName, live);
                return result;
            }
        } else {
            return false;
        }
    }

    static class TriggerDumpsHolder {
        /**
         * Null when the reflective lookup failed.
         */
        public final Method method;

        public TriggerDumpsHolder(Method method) {
            this.method=method;
        }
    }

}
