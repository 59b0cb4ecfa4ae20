/*
 * Loads the target program's classes itself, rather than from its parent, so their bytes can be
 * rewritten by the MonitoringAgent before definition. The constructor gives the PathClassLoader
 * superclass no URLs, then splits java.class.path into files, canonicalizes them to URLs and
 * registers each with addPathUrl in class path order. loadClass returns an already loaded class,
 * otherwise delegates to the parent or calls findClass according to shouldDelegate and the
 * configured prefixes. defineInstrumentedClass passes bytes through the agent and defines them
 * through ClassLoader.defineClass0 found reflectively, trying registered transformers on the
 * original bytes if definition fails.
 */
package com.zendeno.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import sun.misc.ClassFileTransformer;

public class InstrumentingClassLoader extends PathClassLoader
{
    private MonitoringAgent monitor;
    /**
     * Class-name prefixes whose classes this loader loads itself instead of delegating.
     */
    private String[] classPrefixes;
    /**
     * These Class fields are filled on first use through classLiteral and reused afterwards.
     */
    static Class stringClass;
    static Class byteArrayClass;
    static Class protectionDomainClass;
    static Class classLoaderClass;
    
    public InstrumentingClassLoader(final ClassLoader classLoader, final MonitoringAgent monitor, final String[] classPrefixes) {
        super(new URL[0], classLoader);
        this.monitor = monitor;
        this.classPrefixes = classPrefixes;
        final String property = System.getProperty("java.class.path");
        URL[] toURLs;
        if (property != null) {
            toURLs = toURLs(parseClassPath(property));
        }
        else {
            final File[] array = new File[0];
            toURLs = new URL[0];
        }
        for (int i = 0; i < toURLs.length; ++i) {
            this.addPathUrl(toURLs[i]);
        }
    }
    
    /**
     * s is the class name and array the unmodified class bytes; any exception during lookup or
     * definition is printed and null is returned.
     */
    protected Class defineInstrumentedClass(final String s, final byte[] array) {
        // The whole array is passed as the range, so the agent uses it without copying.
        final byte[] instrumentClass = this.monitor.instrumentClass(s, array, 0, array.length);
        try {
            // ClassLoader.defineClass0 is looked up reflectively so the instrumented bytes can be defined directly
            final Method method = (Method)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    // The lookup needs the exact five-parameter signature (String, byte[], int,
                    // int, ProtectionDomain).
                    final Class forName = (InstrumentingClassLoader.classLoaderClass == null) ? (InstrumentingClassLoader.classLoaderClass = InstrumentingClassLoader.classLiteral("java.lang.ClassLoader")) : InstrumentingClassLoader.classLoaderClass;
                    final Class[] array = new Class[5];
                    final int n = 0;
                    Class stringClass;
                    if (InstrumentingClassLoader.stringClass == null) {
                        stringClass = (InstrumentingClassLoader.stringClass = InstrumentingClassLoader.classLiteral("java.lang.String"));
                    }
                    else {
                        stringClass = InstrumentingClassLoader.stringClass;
                    }
                    array[n] = stringClass;
                    final int n2 = 1;
                    Class byteArrayClass;
                    if (InstrumentingClassLoader.byteArrayClass == null) {
                        byteArrayClass = (InstrumentingClassLoader.byteArrayClass = InstrumentingClassLoader.classLiteral("[B"));
                    }
                    else {
                        byteArrayClass = InstrumentingClassLoader.byteArrayClass;
                    }
                    array[n2] = byteArrayClass;
                    array[2] = Integer.TYPE;
                    array[3] = Integer.TYPE;
                    final int n3 = 4;
                    Class protectionDomainClass;
                    if (InstrumentingClassLoader.protectionDomainClass == null) {
                        protectionDomainClass = (InstrumentingClassLoader.protectionDomainClass = InstrumentingClassLoader.classLiteral("java.security.ProtectionDomain"));
                    }
                    else {
                        protectionDomainClass = InstrumentingClassLoader.protectionDomainClass;
                    }
                    array[n3] = protectionDomainClass;
                    final Method declaredMethod = forName.getDeclaredMethod("defineClass0", array);
                    // setAccessible is needed because defineClass0 is not public; running the
                    // lookup in a privileged action uses this code's own permissions for it.
                    declaredMethod.setAccessible(true);
                    return declaredMethod;
                }
            });
            Class result = null;
            try {
                // The int parameters are boxed for invoke, the range covers the whole instrumented
                // array, and the protection domain is null.
                result = (Class)method.invoke(this, s, instrumentClass, new Integer(0), new Integer(instrumentClass.length), null);
                return result;
            }
            catch (ClassFormatError classFormatError) {
                // Retry with the original bytes passed through the registered transformers
                final Object[] transformers = ClassFileTransformer.getTransformers();
                // Transformers are tried in order, and the loop stops at the first whose output
                // defines without a ClassFormatError.
                int n = 0;
                while (transformers != null && n < transformers.length) {
                    try {
                        // Each transformer gets the original bytes, not the instrumented ones that
                        // were rejected.
                        final byte[] transform = ((ClassFileTransformer)transformers[n]).transform(array, 0, array.length);
                        result = (Class)method.invoke(this, s, transform, new Integer(0), new Integer(transform.length), null);
                    }
                    catch (ClassFormatError classFormatError2) {
                        ++n;
                        continue;
                    }
                    break;
                }
                if (result != null) {
                    return result;
                }
                // When no transformer succeeds, the first error is rethrown.
                throw classFormatError;
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            return null;
        }
    }
    
    /**
     * Synchronized so two threads cannot both define the same class; names matching a prefix are
     * looked up in this loader's own path and never asked of the parent first.
     */
    protected synchronized Class loadClass(final String s, final boolean b) throws ClassNotFoundException {
        Class findLoadedClass = this.findLoadedClass(s);
        if (findLoadedClass == null) {
            if (this.shouldDelegate(s)) {
                findLoadedClass = this.getParent().loadClass(s);
            }
            else {
                findLoadedClass = this.findClass(s);
            }
        }
        return findLoadedClass;
    }
    
    /**
     * For "a.jar::lib" with ':' as separator, count is 3 and the result is a.jar, ".", lib: an
     * empty segment, a trailing separator, or an empty string each become the current directory
     * ".".
     */
    private static File[] parseClassPath(final String s) {
        File[] array;
        if (s != null) {
            int filled = 0;
            int count = 1;
            int index;
            for (int start = 0; (index = s.indexOf(File.pathSeparator, start)) != -1; start = index + 1) {
                ++count;
            }
            array = new File[count];
            int start;
            for (start = 0; (index = s.indexOf(File.pathSeparator, start)) != -1; start = index + 1) {
                if (index - start > 0) {
                    array[filled++] = new File(s.substring(start, index));
                }
                else {
                    array[filled++] = new File(".");
                }
            }
            if (start < s.length()) {
                array[filled++] = new File(s.substring(start));
            }
            else {
                array[filled++] = new File(".");
            }
            if (filled != count) {
                final File[] array2 = new File[filled];
                System.arraycopy(array, 0, array2, 0, filled);
                array = array2;
            }
        }
        else {
            array = new File[0];
        }
        return array;
    }
    
    private static URL[] toURLs(final File[] array) {
        final URL[] array2 = new URL[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = toURL2(array[i]);
        }
        return array2;
    }
    
    /**
     * Canonicalizing resolves "." and relative paths against the working directory; a failure
     * becomes a RuntimeException, which aborts the constructor.
     */
    private static URL toURL2(final File file) {
        try {
            return file.getCanonicalFile().toURL();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * With prefixes {"com.app."}: "com.app.Main" returns false and is loaded here, "org.x.Y"
     * returns true; java.*, sun.reflect.MethodAccessorImpl and com.zendeno.agent names always go
     * to the parent, except java.awt. and java.text. names, which are loaded here only if a prefix
     * matches them.
     */
    private boolean shouldDelegate(final String s) {
        if (((s.startsWith("java.") && !s.startsWith("java.awt.") && !s.startsWith("java.text.")) || s.startsWith("sun.reflect.MethodAccessorImpl") || s.startsWith("com.zendeno.agent"))) {
            return true;
        }
        for (int i = 0; i < this.classPrefixes.length; ++i) {
            if (s.startsWith(this.classPrefixes[i])) {
                return false;
            }
        }
        return true;
    }
    
    static Class classLiteral(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
