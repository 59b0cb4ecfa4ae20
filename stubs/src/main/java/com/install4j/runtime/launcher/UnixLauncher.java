// Stand-in for the installer runtime's com.install4j.runtime.launcher.UnixLauncher (not the real product): only the members this project calls.
package com.install4j.runtime.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Entry point of the generated launcher classes. The launcher class has already set its system
 * properties; this loads the application's main class by name and runs its main method in the
 * same JVM.
 */
public class UnixLauncher {

    private UnixLauncher() {
    }

    /**
     * @param mainClass   fully qualified name of the class whose static main(String[]) is run
     * @param mode        launch mode of the generated launcher (may be null); not used here
     * @param id          id of the launcher configuration; not used here
     * @param properties  launcher settings keyed by option id; not used here
     * @param args        command line arguments, passed on unchanged
     */
    public static void start(String mainClass, String mode, String id, Properties properties, String[] args) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = UnixLauncher.class.getClassLoader();
        }
        Class<?> applicationClass;
        try {
            applicationClass = Class.forName(mainClass, true, loader);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            System.err.println("main class not found: " + mainClass);
            System.exit(1);
            return;
        }
        Method main;
        try {
            main = applicationClass.getMethod("main", String[].class);
        } catch (NoSuchMethodException e) {
            main = null;
        }
        if (main == null || !Modifier.isStatic(main.getModifiers())) {
            System.err.println("no static main(String[]) method in " + mainClass);
            System.exit(1);
            return;
        }
        try {
            main.invoke(null, (Object) (args == null ? new String[0] : args));
        } catch (IllegalAccessException e) {
            System.err.println("main method of " + mainClass + " is not accessible");
            System.exit(1);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        }
    }
}
