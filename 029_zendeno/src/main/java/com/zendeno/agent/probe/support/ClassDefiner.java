/*
 * Loads classes by reading their bytes straight from a jar and defining them in a given loader,
 * optionally dumping the bytes to a directory first. Definition goes through a lazily chosen
 * Definer: a native one, or a fallback used when the native one cannot be created or once
 * setClassCache is called. An installable ClassCache decides whether loadClass can look the class
 * up with Class.forName instead; the default cache reports nothing cached.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.ThreadFieldAccess;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ClassDefiner {

	private static ClassLoader platformLoader;

	public static ClassLoader getPlatformLoader () {
		if (platformLoader == null) {
			try {
				// Called reflectively; if the call fails, the system loader is used and cached
				// instead.
				platformLoader = (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
			}
			catch (Throwable t) {
				ProbeLog.logThrowable(t);
				platformLoader = ClassLoader.getSystemClassLoader();
			}
		}
		return platformLoader;
	}

	public static ClassLoader getDefaultLoader() {
		if (JavaVersion.isJava9OrLater()) {
			return getPlatformLoader();
		}
		return ClassLoader.getSystemClassLoader();
	}

	public static Class loadClass (String name, String classpathName, ClassLoader loader) {
		// A null loader makes Class.forName use the bootstrap loader without initialising the
		// class; with the default cache every non-null loader goes to the jar.
		if (loader == null || classCache.isCached(loader, name)) {
			try {
				return Class.forName(name, false, loader);
			}
			catch (ClassNotFoundException e) {
				ProbeLog.logThrowable(e);
				return null;
			}
		}

		Class clazz = loadClassFromJar(name, classpathName, loader);
		// Only successful definitions are cached; a null result is returned without caching.
		if (clazz != null)
			classCache.put(loader, name, clazz);
		return clazz;
	}

	public static Class loadClassFromJar (String name, String classpathName, ClassLoader loader) {
		try {
			return defineClass(name, readClassBytes(name, classpathName), loader);
		}
		catch (Throwable t) {
			ProbeLog.logThrowable(t);
			return null;
		}
	}

	public static byte[] readClassBytes (String name, String classpathName) throws IOException {
		JarFile jarFile = new JarFile(classpathName);
		try {
			// Dotted names map to jar paths, e.g. a.b.C to a/b/C.class; a missing entry ends in an
			// exception that loadClassFromJar logs before returning null.
			ZipEntry classEntry = jarFile.getEntry(name.replace('.', '/') + ".class");
			DataInputStream dataInputStream = new DataInputStream(jarFile.getInputStream(classEntry));
			// The buffer is sized from the entry's recorded size and filled completely by
			// readFully.
			byte[] buf = new byte[(int) classEntry.getSize()];
			dataInputStream.readFully(buf);
			return buf;
		}
		finally {
			jarFile.close();
		}
	}

	private static final String generatedClassesDir = System.getProperty("zendeno.generatedClassesDir");

	public static Class defineClass (String name, byte[] buf, ClassLoader loader) {
		// optionally dump the class bytes for inspection
		if (generatedClassesDir != null) {
			try {
				// The file name is the dotted class name plus .class; a write failure is printed
				// and the class is still defined.
				FileOutputStream fileOutputStream = new FileOutputStream(new File(generatedClassesDir, name + ".class"));
				fileOutputStream.write(buf);
				fileOutputStream.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return defineWithFallback(name, buf, loader);
	}

	private interface Definer {
		Class define (String name, byte[] buf, ClassLoader loader);
	}

	private static class FallbackDefiner implements Definer {
		@Override
		public Class define (String name, byte[] buf, ClassLoader loader) {
			return ThreadFieldAccess.defineClass2(name, buf, 0, buf.length, loader, null);
		}
	}

	private static volatile Definer definer;

	private static Class defineWithFallback (String name, byte[] buf, ClassLoader loader) {
		// The definer is chosen on first use and then reused; if constructing NativeDefiner
		// throws, FallbackDefiner is used from then on.
		if (definer == null) {
			try {
				definer = new NativeDefiner();
			}
			catch (Throwable t) {
				t.printStackTrace();
				definer = new FallbackDefiner();
			}
		}
		return definer.define(name, buf, loader);
	}

	private static class NativeDefiner implements Definer {

		static {
			try {
				NativeAgentMethods.register(NativeDefiner.class, 9);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}

		private static native Class define0 (String name, byte[] buf, ClassLoader loader);

		@Override
		public Class define (String name, byte[] buf, ClassLoader loader) {
			return define0(name, buf, loader);
		}
	}

	public static void setClassCache (ClassCache classCache) {
		// Installing a cache also switches definition to the fallback definer.
		definer = new FallbackDefiner();
		ClassDefiner.classCache = classCache;
	}

	private static volatile ClassCache classCache = new NoOpClassCache();

	public interface ErrorHandler {
		void handle (Throwable t);
	}

	public interface ClassCache {
		boolean isCached (ClassLoader loader, String className);
		void put (ClassLoader loader, String className, Class clazz);
	}

	private static class NoOpClassCache implements ClassCache {
		@Override
		public boolean isCached (ClassLoader loader, String className) {
			return false;
		}
		@Override
		public void put (ClassLoader loader, String className, Class clazz) {
		}
	}
	
}
