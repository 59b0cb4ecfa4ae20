package com.zendeno.agent.util;

import java.lang.reflect.Method;

/**
 * Opens, exports and reads between modules for the agent code. A host that loads the agent classes
 * itself (the frontend's snapshot loaders) sets its own {@link Implementation}; otherwise the agent
 * asks java.lang.Module directly, which works where java.base is open to the agent.
 */
public class ModuleHelper {

    public interface Implementation {
        void addOpens(Class type, String packageName);

        void addExports(Class type, String packageName);

        boolean addReadsUnnamed(Object module, ClassLoader loader);

        void addReads(Object module, Object other);

        /**
         * True when the agent classes run inside the frontend rather than in a profiled JVM.
         */
        boolean isFrontend();

        UnsafeProxy getFrontendUnsafeProxy();
    }

    private static volatile Implementation implementation = new ModuleImplementation();

    public static void setImplementation(Implementation implementation) {
        ModuleHelper.implementation = implementation;
    }

    public static void addOpens(Class type, String packageName) {
        implementation.addOpens(type, packageName);
    }

    public static void addExports(Class type, String packageName) {
        implementation.addExports(type, packageName);
    }

    public static boolean addReadsUnnamed(Object module, ClassLoader loader) {
        return implementation.addReadsUnnamed(module, loader);
    }

    public static void addReads(Object module, Object other) {
        implementation.addReads(module, other);
    }

    public static boolean isFrontend() {
        return implementation.isFrontend();
    }

    public static UnsafeProxy getFrontendUnsafeProxy() {
        return implementation.getFrontendUnsafeProxy();
    }

    /**
     * Calls the module's own implAddOpens, implAddExports and implAddReads, which act for every
     * other module. A failure (java.base not open to the agent) leaves the module as it is.
     */
    private static class ModuleImplementation implements Implementation {

        private static boolean invoke(Object module, String methodName, Class parameterType, Object argument) {
            try {
                Method method = Module.class.getDeclaredMethod(methodName, parameterType);
                method.setAccessible(true);
                method.invoke(module, argument);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        public void addOpens(Class type, String packageName) {
            invoke(type.getModule(), "implAddOpens", String.class, packageName);
        }

        @Override
        public void addExports(Class type, String packageName) {
            invoke(type.getModule(), "implAddExports", String.class, packageName);
        }

        @Override
        public boolean addReadsUnnamed(Object module, ClassLoader loader) {
            return invoke(module, "implAddReads", Module.class, loader.getUnnamedModule());
        }

        @Override
        public void addReads(Object module, Object other) {
            invoke(module, "implAddReads", Module.class, other);
        }

        @Override
        public boolean isFrontend() {
            return false;
        }

        @Override
        public UnsafeProxy getFrontendUnsafeProxy() {
            return null;
        }
    }
}
