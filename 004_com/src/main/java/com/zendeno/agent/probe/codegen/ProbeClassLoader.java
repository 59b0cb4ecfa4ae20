/*
 * Reads helper classes from the agent jar and defines them in a given class loader, optionally
 * writing their bytes to a directory first. A pluggable ClassCache records which loader already
 * holds which class so it can be reused through Class.forName; the default cache records nothing.
 * Definition goes through a lazily chosen ClassDefiner, native first with a fallback.
 */
package com.zendeno.agent.probe.codegen;

import com.zendeno.agent.Agent;
import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.ThreadFieldAccess;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ProbeClassLoader {
    private static ClassLoader platformLoader;
    private static volatile ClassDefiner definer;
	private static volatile ClassCache cache = new NullClassCache();

	/**
	 * Uses reflection because ClassLoader.getPlatformClassLoader exists only from Java 9. On older
	 * runtimes the lookup throws, the error is reported, and the system class loader is kept
	 * instead.
	 */
	public static ClassLoader getPlatformLoader() {
		if (platformLoader == null) {
			try {
				platformLoader = (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
				// Abuse this as a default fallback
				platformLoader = ClassLoader.getSystemClassLoader();
			}
		}

		return platformLoader;
	}

	/**
	 * A null loader or a cache hit resolves the name with Class.forName, without initializing the
	 * class. Otherwise the bytes come from the agent jar and are defined in the loader, and a
	 * successful result is recorded in the cache. Any failure yields null.
	 */
	public static Class loadCachedClass(String className, ClassLoader loader) {
		if (loader == null || cache.contains(loader, className)) {
			try {
				return Class.forName(className, false, loader);
			} catch (ClassNotFoundException e) {
				ProbeHandler.handleThrowable(e);
				return null;
			}
		}
        
        Class payloadClass = loadFromJar(className, loader);
		if (payloadClass != null) {
			cache.put(loader, className, payloadClass);
		}
		return payloadClass;
	}
	
	/**
	 * Any throwable from reading or defining is passed to ProbeHandler and turned into a null
	 * result.
	 */
	public static Class loadFromJar(String className, ClassLoader loader) {
        try {
            byte[] classBytes = readClassBytes(className);
			return defineClass(className, classBytes, loader);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    /**
     * Maps a binary name such as a.b.C to the entry a/b/C.class and sizes the buffer from the
     * entry's recorded size. The jar is opened on each call and closed in finally.
     */
    public static byte[] readClassBytes(String className) throws IOException {
        JarFile jarFile = new JarFile(Agent.getAgentPath());
        try {
            ZipEntry entry = jarFile.getEntry(className.replace('.', '/') + ".class");
            DataInputStream dataInputStream = new DataInputStream(jarFile.getInputStream(entry));
            byte[] classBytes = new byte[(int) entry.getSize()];
            dataInputStream.readFully(classBytes);
            return classBytes;
        } finally {
            jarFile.close();
        }
    }

    /**
     * When this system property is set, defineClass writes each class to that directory as the
     * name plus .class, for example com.x.Foo.class. Write errors are only printed, and definition
     * still goes ahead.
     */
    private static final String generatedClassesDir = System.getProperty("zendeno.generatedClassesDir");

	public static Class defineClass(String name, byte[] classBytes, ClassLoader loader) {
		if (generatedClassesDir != null) {
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(new File(generatedClassesDir, name + ".class"));
				fileOutputStream.write(classBytes);
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return defineWithDefiner(name, classBytes, loader);
    }
    
    /**
     * The first call picks the definer: NativeClassDefiner, or DefaultClassDefiner if constructing
     * it throws.
     */
    private static Class defineWithDefiner(String name, byte[] classBytes, ClassLoader loader) {
        if (definer == null) {
            try {
				definer = new NativeClassDefiner();
			} catch (Throwable t) {
				t.printStackTrace();
				definer = new DefaultClassDefiner();
			}
        }
        return definer.define(name, classBytes, loader);
    }

	/**
	 * Besides installing the cache, this switches to DefaultClassDefiner, so later definitions no
	 * longer take the native path.
	 */
	public static void setCache(ClassCache cache) {
        definer = new DefaultClassDefiner();
		ProbeClassLoader.cache = cache;
	}

	public static interface ClassCache {
		boolean contains(ClassLoader loader, String className);
		void put(ClassLoader loader, String className, Class clazz);
	}

	/**
	 * Default cache: contains is always false, so for non-null loaders loadCachedClass always
	 * defines the class from the jar.
	 */
	private static class NullClassCache implements ClassCache {
		public boolean contains(ClassLoader loader, String className) {
			return false;
		}
		public void put(ClassLoader classLoader, String className, Class clazz) {
		}
	}

    private interface ClassDefiner {
        Class define(String className, byte[] classBytes, ClassLoader loader);
    }
    
    private static class DefaultClassDefiner implements ClassDefiner {
        public Class define(String className, byte[] classBytes, ClassLoader loader) {
            return ThreadFieldAccess.defineClass2(className, classBytes, 0, classBytes.length, loader, null);
        }
    }

    private static class NativeClassDefiner implements ClassDefiner {
        static {
            // Binds define0 through NativeAgentMethods when the class initializes; a failure here
            // is only printed.
            try {
                NativeAgentMethods.register(NativeClassDefiner.class, 9);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private static native Class define0(String className, byte[] classBytes, ClassLoader loader);

        public Class define(String className, byte[] classBytes, ClassLoader loader) {
            return define0(className, classBytes, loader);
        }
    }

    public interface ThrowableHandler {
		void handle(Throwable t);
	}
}
