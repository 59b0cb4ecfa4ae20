/*
 * Decides whether a class name should be resolved by the bootstrap class loader, and loads classes
 * from it. Only names under the agent and API packages qualify, generated script classes are
 * excluded, and any failure or null name gives false.
 */
package com.zendeno.agent;

/**
 * Used by advice code.
 *
 */
public class ClassLoaderCallee {
  public static final String ZENDENO_SCRIPT_PREFIX = "com.zendeno.agent.__ZendeNo_";

  public static boolean __ejt_useBootClassLoader(Object loader, String classname) {
    try {
      if (classname == null) {
        return false;
      }
      if (!(loader instanceof ClassLoader)) {
        return false;
      }
      return usedBootClassLoader(classname);
    } catch (Throwable error) {
      // ignore
    }
    return false;
  }

  private static boolean usedBootClassLoader(String classname) {
    if (!classname.startsWith("com.zendeno.")) {
      return false;
    }
    // The script prefix itself starts with the agent package, so it must be excluded first:
    // "com.zendeno.agent.__ZendeNo_X" gives false, "com.zendeno.agent.Foo" gives true.
    return !classname.startsWith(ZENDENO_SCRIPT_PREFIX)
        && (classname.startsWith("com.zendeno.agent") ||
        classname.startsWith("com.zendeno.api.agent") ||
        classname.startsWith("com.zendeno.api.probe.injected"));
  }

  public static Class __ejt_loadClass(Object loader, String name) throws ClassNotFoundException {
    // A null loader in Class.forName selects the bootstrap loader, so the passed loader is ignored
    // and the class is initialized.
    return Class.forName(name, true, null);
  }
}
