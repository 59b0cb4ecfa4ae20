/*
 * Defines classes from raw bytecode in a class loader the caller chooses. The bytes come from the
 * caller or from an entry in the agent's jar, and may be copied to a dump directory first. They
 * then go to a Definer that is chosen lazily and held in a shared static field. The native definer
 * is tried first; if it cannot be built, or after resetDefiner, the reflective one is used.
 */
package com.zendeno.agent.probe.define;

import com.zendeno.agent.Agent;
import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.agent.util.NativeMemory;
import com.zendeno.agent.util.reflect.AccessUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ClassDefiner {
    private static ClassLoader platformLoader;
    /**
     * Chosen on the first definition by defineWithDefiner and replaced by resetDefiner; all
     * threads share it.
     */
    private static volatile Definer definer;

    /**
     * Looks up getPlatformClassLoader reflectively because that method exists only from Java 9. On
     * older runtimes the lookup throws, and the system class loader is cached instead.
     */
    public static ClassLoader getPlatformClassLoader() {
        if (platformLoader == null) {
            try {
                Method m = ClassLoader.class.getMethod("getPlatformClassLoader");
                platformLoader = (ClassLoader)m.invoke(null);
            } catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
                platformLoader = ClassLoader.getSystemClassLoader();
            }
        }

        return platformLoader;
    }

    /**
     * Reads a class packaged in the agent jar and defines it in cl, mapping the name to an entry
     * path: com.x.Foo becomes com/x/Foo.class. Any failure, including a missing entry or a
     * definition error, goes to ProbeHandler and yields null.
     */
    public static Class loadClassFromAgent(String className, ClassLoader cl) {
        try {
            JarFile jf = new JarFile(Agent.getAgentPath());

            byte[] classData;
            try {
                ZipEntry entry = jf.getEntry(className.replace('.', '/') + ".class");
                DataInputStream in = new DataInputStream(jf.getInputStream(entry));
                // The buffer is sized from the entry's recorded size, and readFully either fills
                // it completely or throws.
                classData = new byte[(int)entry.getSize()];
                in.readFully(classData);
            } finally {
                jf.close();
            }

            return defineClass(className, classData, cl);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    /**
     * Read once at class initialization, so later changes to the property have no effect.
     */
    private static final String generatedClassesDir = System.getProperty("zendeno.generatedClassesDir");

    /**
     * When zendeno.generatedClassesDir is set, the bytes are also written to that directory.
     * Write errors are logged and definition continues.
     */
    public static Class defineClass(String className, byte[] classData, ClassLoader cl) {
        if (generatedClassesDir != null) {
            try {
                // Dump files keep the dots of the class name in one flat directory: com.x.Foo is
                // written as com.x.Foo.class.
                FileOutputStream fos = new FileOutputStream(new File(generatedClassesDir, className + ".class"));
                fos.write(classData);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return defineWithDefiner(className, classData, cl);
    }

    private static Class defineWithDefiner(String className, byte[] classData, ClassLoader cl) {
        // If constructing the native definer throws, the reflective definer is used from then on.
        if (definer == null) {
            try {
                definer = new NativeDefiner();
            } catch (Throwable e) {
                e.printStackTrace();
                definer = new ReflectiveDefiner();
            }
        }

        return definer.define(className, classData, cl);
    }

    /**
     * Makes every later definition take the reflective path.
     */
    public static void resetDefiner() {
        definer = new ReflectiveDefiner();
    }

    private interface Definer {
        Class define(String className, byte[] classData, ClassLoader cl);
    }

    /**
     * Tries NativeMemory first. After a non-format linkage error on a modular runtime, it switches
     * to Unsafe.defineClass. Because defineMethod is static and stays set, all later calls go
     * straight to Unsafe.
     */
    private static class ReflectiveDefiner implements Definer {
        private static volatile Object unsafeInstance;
        private static volatile Method defineMethod;

        public Class define(String className, byte[] classData, ClassLoader cl) {
            if (defineMethod != null) {
                return this.invokeDefine(className, classData, cl);
            } else {
                try {
                    return NativeMemory.ClassDefinition.defineClass(className, classData, 0, classData.length, cl,
                            null);
                } catch (ClassFormatError e) {
                    throw e;
                } catch (VerifyError e) {
                    throw e;
                } catch (LinkageError e) {
                    // Other linkage errors are retried through jdk.internal.misc.Unsafe where available
                    if (FileContentReader.isModularRuntime()) {
                        this.initUnsafe(e);
                        return this.invokeDefine(className, classData, cl);
                    } else {
                        throw e;
                    }
                }
            }
        }

        /**
         * If resolving Unsafe fails, the secondary error is printed and the original LinkageError
         * is rethrown. The caller thus sees the definition failure.
         */
        private void initUnsafe(LinkageError e) {
            try {
                Class unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
                Method getUnsafe = unsafeClass.getMethod("getUnsafe");
                unsafeInstance = AccessUtil.makeAccessible(getUnsafe).invoke(null);
                defineMethod = AccessUtil.makeAccessible(unsafeClass.getMethod("defineClass",
                        new Class[]{String.class,
                                byte[].class, Integer.TYPE,
                                Integer.TYPE, ClassLoader.class,
                                ProtectionDomain.class}));
            } catch (Throwable e1) {
                e1.printStackTrace();
                throw e;
            }

        }

        /**
         * Uses offset 0, the full array length and a null protection domain. Errors and runtime
         * exceptions from the target are unwrapped and rethrown; checked causes are wrapped in
         * RuntimeException.
         */
        private Class invokeDefine(String className, byte[] classData, ClassLoader cl) {
            try {
                return (Class)defineMethod.invoke(unsafeInstance, className, classData, 0, classData.length, cl, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                } else if (cause instanceof Error) {
                    throw (Error)cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        }
    }

    /**
     * The native method is registered when the class initializes. A registration failure is only
     * printed, so construction still succeeds.
     */
    private static class NativeDefiner implements Definer {
        static {
            try {
                NativeAgentMethods.register(NativeDefiner.class, 9);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        private static native Class define0(String className, byte[] classData, ClassLoader cl);

        public Class define(String className, byte[] classData, ClassLoader cl) {
            return define0(className, classData, cl);
        }
    }
}
