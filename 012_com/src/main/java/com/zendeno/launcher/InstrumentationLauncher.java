/*
 * Runs a target program's main method under an instrumenting class loader, driven by a config file
 * whose first line is the monitoring port and whose later non-blank lines are class-name prefixes.
 * main splits its arguments into config path, target class name and forwarded arguments, loads the
 * config into static fields, builds the loader, makes it the thread's context loader and invokes
 * the target main reflectively. getMonitor builds one MonitoringAgent on first call from the file
 * named by the monitor.config system property, which also starts the HTTP server.
 */
package com.zendeno.launcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class InstrumentationLauncher
{
    private static InstrumentingClassLoader loader;
    /**
     * Zero means no port has been read yet; loadConfig uses this to tell the first config line
     * from the rest.
     */
    private static int port;
    private static String[] configEntries;
    private static MonitoringAgent monitor;
    /**
     * These two Class fields are filled on first use through classLiteral and reused afterwards.
     */
    static Class stringArrayClass;
    static Class launcherClass;
    
    public static MonitoringAgent getMonitor() {
        if (InstrumentationLauncher.monitor == null) {
            final String property = System.getProperty("monitor.config");
            if (property == null) {
                throw new RuntimeException("VM parameter monitor.config not defined");
            }
            try {
                loadConfig(property);
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            // Constructing the agent starts the HTTP server on the configured port.
            InstrumentationLauncher.monitor = new MonitoringAgent(InstrumentationLauncher.port, InstrumentationLauncher.configEntries);
        }
        return InstrumentationLauncher.monitor;
    }
    
    public static void main(final String[] array) {
        if (array.length < 2) {
            System.err.println("ERROR: Specify a config file and a class.");
            return;
        }
        // For arguments {"mon.cfg", "app.Main", "-x", "y"} the forwarded array is {"-x", "y"};
        // with exactly two arguments it is empty.
        final String[] array2 = new String[array.length - 2];
        for (int i = 2; i < array.length; ++i) {
            array2[i - 2] = array[i];
        }
        final String s = array[0];
        final String s2 = array[1];
        try {
            loadConfig(s);
        }
        catch (IOException ex) {
            System.err.println("ERROR: Could not read config file " + s);
            System.err.println(ex.getMessage());
            return;
        }
        try {
            final Class[] array3 = { (InstrumentationLauncher.stringArrayClass == null) ? (InstrumentationLauncher.stringArrayClass = classLiteral("[Ljava.lang.String;")) : InstrumentationLauncher.stringArrayClass };
            // The string array is wrapped as the single element of the argument array, so invoke
            // passes it as one parameter instead of spreading it.
            final Object[] array4 = { array2 };
            // The parent is the loader that loaded this launcher, so names the new loader
            // delegates resolve the same way as for the launcher.
            InstrumentationLauncher.loader = new InstrumentingClassLoader(((InstrumentationLauncher.launcherClass == null) ? (InstrumentationLauncher.launcherClass = classLiteral("com.zendeno.launcher.InstrumentationLauncher")) : InstrumentationLauncher.launcherClass).getClassLoader(), InstrumentationLauncher.monitor, InstrumentationLauncher.configEntries);
            // Code that looks classes up through the context loader then also gets classes loaded
            // through this instrumenting loader.
            Thread.currentThread().setContextClassLoader(InstrumentationLauncher.loader);
            // forName with initialize true runs the target's static initializers through the
            // loader before main; main must be static because invoke gets a null receiver, and
            // exceptions thrown inside it arrive wrapped in InvocationTargetException.
            Class.forName(s2, true, InstrumentationLauncher.loader).getDeclaredMethod("main", array3).invoke(null, array4);
        }
        catch (ClassNotFoundException ex2) {
            System.err.println("ERROR: The specified class cannot be found.");
            ex2.printStackTrace();
        }
        catch (NoSuchMethodException ex3) {
            System.err.println("ERROR: The specified class has no main method.");
            ex3.printStackTrace();
        }
        catch (IllegalAccessException ex4) {
            ex4.printStackTrace();
        }
        catch (InvocationTargetException ex5) {
            ex5.printStackTrace();
        }
    }
    
    /**
     * A file with lines "8080", "", "com.app.", " com.lib. " yields port 8080 and entries
     * {"com.app.", "com.lib."}; the port is parsed only while the field is still 0.
     */
    public static void loadConfig(final String s) throws IOException {
        final List list = new ArrayList();
        final BufferedReader bufferedReader = new BufferedReader(new FileReader(s));
        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
            final String trim = line.trim();
            if (InstrumentationLauncher.port == 0) {
                try {
                    InstrumentationLauncher.port = Integer.parseInt(trim);
                }
                catch (NumberFormatException ex) {
                    System.err.println("ERROR: could not parse port " + trim);
                    // A bad port line stops the whole VM instead of throwing to the caller; a
                    // blank first line fails here too, because parseInt rejects an empty string.
                    System.exit(1);
                }
                // A line reading "0" parses but is refused, since 0 is the marker for an unset
                // port.
                if (InstrumentationLauncher.port == 0) {
                    System.err.println("ERROR: port not valid");
                    System.exit(1);
                }
            }
            else {
                if (trim.length() <= 0) {
                    continue;
                }
                list.add(trim);
            }
        }
        // The entries array is replaced as a whole on each call.
        InstrumentationLauncher.configEntries = (String[])list.toArray(new String[list.size()]);
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the cached-lookup
     * expressions need no try block.
     */
    static Class classLiteral(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
