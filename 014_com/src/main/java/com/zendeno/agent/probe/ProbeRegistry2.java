/*
 * Hands out probe ids and script names from static counters. It classifies classes as servlet, JSP
 * page or filter components by walking their type hierarchy, and records each class name's
 * component type once. Registration of a nonzero type is forwarded to the agent through the
 * singleton DefaultProbeRegistry. removeAllProbes resets the dispatcher and the trigger probes,
 * releases each bitmap bit handed out since the last reset and rewinds both counters.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.hook.XmlProbeLoader;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ProbeRegistry2 {
  private static final String SERVLET_CLASS = "javax.servlet.http.HttpServlet";
  private static final String JSP_PAGE_CLASS = "javax.servlet.jsp.HttpJspPage";
  private static final String FILTER_CLASS = "javax.servlet.Filter";

  /**
   * Ids start at 1000 and script numbers at 1; removeAllProbes returns both counters to these
   * values.
   */
  private static final int FIRST_PROBE_ID = 1000;
  private static final int FIRST_COUNTER = 1;

  public static int nextProbeId = FIRST_PROBE_ID;
  private static int scriptCounter = FIRST_COUNTER;

  private ConcurrentHashMap<String, Integer> componentTypes;

  private static DefaultProbeRegistry INSTANCE = new DefaultProbeRegistry();

  public static ProbeRegistry2 instance() {
    return INSTANCE;
  }

  protected ProbeRegistry2() {
    try {
      componentTypes = new ConcurrentHashMap<String, Integer>();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public static void removeAllProbes() {
    XmlProbeLoader.dispatcher.reset();
    ProbeHandler.getJavaCollector().removeTriggerProbes();
    // Releases the bit of each id from 1000 up to the last one handed out. With nextProbeId at
    // 1003, that is 1000, 1001 and 1002.
    for (int i = FIRST_PROBE_ID; i < nextProbeId; i++) {
      ProbeBitmap.releaseBit(i);
    }
    nextProbeId = FIRST_PROBE_ID;
    scriptCounter = FIRST_COUNTER;
  }

  public static int nextProbeIdValue() {
    // Returns the current id, then advances it; the first call after a reset gives 1000.
    return nextProbeId++;
  }

  public static String nextScriptName() {
    // The first name after a reset is "script.1", the same form Probe3.normalizeName builds for
    // names that start with a digit.
    return "script." + scriptCounter++;
  }

  public abstract void registerDisplayName(Class contextClass, String contextMethodKey, String displayName, int location);

  public abstract void registerComponent(Class class_, int typeId);

  public Integer getComponentType(Class contextClass) {
    return contextClass != null ? componentTypes.get(contextClass.getName()) : null;
  }

  public boolean register(Class contextClass, int typeId) {
    // Each class name is stored at most once, even with type 0. The result is true only when the
    // name is new and its type is nonzero, which is also the only case that calls
    // registerComponent; null or an already seen class gives false.
    if (contextClass == null) {
      return false;
    }
    String name = contextClass.getName();
    if (componentTypes.get(name) != null) {
      return false;
    }

    componentTypes.put(name, typeId);
    if (typeId != 0) {
      registerComponent(contextClass, typeId);
      return true;
    }

    return false;
  }

  public int resolveType(Class contextClass) {
    return computeComponentType(contextClass, false);
  }

  // 1 = servlet subclass, 2 = JSP page, 5 = filter, 0 = none of these
  private static int computeComponentType(Class classObject, boolean filterImplemented) {
    // Walks up the superclass chain, checking the interfaces each class declares directly. A JSP
    // page interface returns 2 at once, an HttpServlet direct superclass returns 1, and a filter
    // counts only if the walk reaches the top. Example: a class implementing Filter and extending
    // Object sets the flag, recurses into Object, finds no superclass and returns 5, but a filter
    // that extends HttpServlet returns 1.
    if (classObject == null) {
      return 0;
    }
    // Only the first call can see an interface, since a superclass is never one.
    if (classObject.isInterface()) {
      return 0;
    }

    for (Class interface_ : classObject.getInterfaces()) {
      if (isOrImplements(interface_, JSP_PAGE_CLASS)) {
        return 2;
      }
      if (isOrImplements(interface_, FILTER_CLASS)) {
        filterImplemented = true;
      }
    }

    Class superClass = classObject.getSuperclass();
    if (superClass == null) {
      return filterImplemented ? 5 : 0;
    }

    String name = superClass.getName();
    if (name.equals(SERVLET_CLASS)) {
      return 1;
    }

    return computeComponentType(superClass, filterImplemented);
  }

  private static boolean isOrImplements(Class clazz, String name) {
    if (clazz.getName().equals(name)) {
      return true;
    }
    return hasInterface(clazz, name);
  }

  private static boolean hasInterface(Class clazz, String name) {
    // Searches superinterfaces depth first; Java forbids cycles among interfaces, so the search
    // ends.
    for (Class interfaceClass : clazz.getInterfaces()) {
      if (isOrImplements(interfaceClass, name)) {
        return true;
      }
    }

    return false;
  }

  private static class DefaultProbeRegistry extends ProbeRegistry2 {
    @Override
    public void registerDisplayName(Class contextClass, String contextMethodKey, String displayName, int location) {
      Agent.registerDisplayName(contextClass, contextMethodKey, displayName, location);
    }

    @Override
    public void registerComponent(Class class_, int typeId) {
      Agent.registerComponentType(class_, class_.getName(), typeId);
    }
  }
}
