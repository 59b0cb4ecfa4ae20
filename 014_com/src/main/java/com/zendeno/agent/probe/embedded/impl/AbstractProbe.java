/*
 * Builds a probe's metadata and telemetries by instantiating the user's probe class through its
 * no-argument constructor and reading its name, events flag, default-telemetries flag and
 * description by reflection. Subclasses adjust the result through hooks the constructor calls in
 * order: isCustomSplit, checkEnabled, buildCustomTypes (only when payloads are enabled), then
 * configureProbe. At run time SplitProbe uses an instance to create payload events and add them to
 * its context. The probe class is held weakly and may be replaced through setProbeClass.
 */
package com.zendeno.agent.probe.embedded.impl;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.custom.AbstractCustomProbe;
import com.zendeno.agent.probe.custom.CustomPayload;
import com.zendeno.agent.probe.intercept.TelemetryMetric;
import com.zendeno.agent.probe.intercept.TelemetryRegistry;
import com.zendeno.agent.probe.embedded.annotations.TelemetryAnnotation;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * A probe that is loaded from an embedded class.
 *
 * Contains common state and static methods for all embedded probes.
 */
public abstract class AbstractProbe extends AbstractCustomProbe
{
  /**
   * The probe class's name, or "" for the dummy; it is the identity key in the registry map and
   * the per-thread cache.
   */
  public final String probeName;
  /**
   * Weak, so this probe does not by itself keep the user's probe class from being garbage
   * collected.
   */
  WeakReference<Class<?>> probeClassRef;
  /**
   * Assigned by the registry from ProbeLoader.nextProbeId and passed by SplitProbe as the identity
   * hash for special methods.
   */
  public int timingStamp;
  /**
   * Snapshot of the context's stack depth taken by updateDepth and handed to each new payload.
   */
  protected int stackDepth;

  /**
   * Key under which recordDescription registers payloads with the tracker; it is not assigned in
   * this class.
   */
  public int eventId;

  private final boolean payloadEnabled;
  /**
   * When true, finishSplit lets the same probe re-enter a split on one thread instead of dropping
   * the nested call.
   */
  public final boolean splitting;
  protected final MetaDataImpl metaData;

  /**
   * With payloads disabled, isActive is always false and createEvent always returns null, so
   * nothing is recorded.
   */
  protected AbstractProbe()
  {
    // dummy probe that swallows all events
    probeName = "";
    probeClassRef = new WeakReference<Class<?>>(null);
    payloadEnabled = false;
    splitting = false;
    metaData = (MetaDataImpl) MetaDataImpl.create("");
  }

  /**
   * Any reflective failure propagates; the registry catches it and substitutes a no-op probe.
   */
  protected AbstractProbe(Class<?> probeClass)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
  {
    probeName = probeClass.getName();
    probeClassRef = new WeakReference<Class<?>>(probeClass);

    Object probe = createInstance(probeClass);

    Method m = probeClass.getMethod("getName");
    m = AccessUtil.makeAccessible(m);
    String name = (String) m.invoke(probe);

    // Runs before metaData is assigned, as does checkEnabled, so overrides of these hooks must not
    // read metaData.
    splitting = isCustomSplit(probeClass, probe);

    payloadEnabled = checkEnabled(probeClass, probe);

    m = probeClass.getMethod("isEvents");
    m = AccessUtil.makeAccessible(m);
    boolean events = (Boolean) m.invoke(probe);

    m = probeClass.getMethod("isDefaultTelemetries");
    m = AccessUtil.makeAccessible(m);
    boolean defaultTelemetries = (Boolean) m.invoke(probe);

    metaData = (MetaDataImpl) ProbeMetaData.create(name);
    metaData.payload(payloadEnabled);

    m = probeClass.getMethod("getDescription");
    m = AccessUtil.makeAccessible(m);
    String description = (String) m.invoke(probe);
    if (description != null) metaData.description(description);

    // Default count and average-duration telemetries are added only for payload-enabled probes,
    // over the custom type indices.
    if (payloadEnabled)
    {
      metaData.payloadName(name);
      metaData.events(events);

      int[] customTypeIndices = buildCustomTypes(probeClass, probe);

      if (defaultTelemetries)
      {
        metaData.addCountTelemetry("Events", customTypeIndices, "", false);
        metaData.addAverageDurationTelemetry("Average Duration", customTypeIndices, "", false);
      }
    }


    // Runs after the metadata is complete; the base version does nothing.
    configureProbe(probeClass, probe, defaultTelemetries);

    collectTelemetries(probeClass);
  }

  protected void configureProbe(Class<?> probeClass, Object probe, boolean defaultTelemetries) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
  }

  protected final Object createInstance(Class<?> probeClass)
    throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    Constructor<?> constructor = probeClass.getDeclaredConstructor();
    constructor = AccessUtil.makeAccessible(constructor);
    return constructor.newInstance();
  }

  protected boolean checkEnabled(Class<?> probeClass, Object probe) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    return true;
  }

  protected boolean isCustomSplit(Class<?> probeClass, Object probe) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    return false;
  }

  protected int[] buildCustomTypes(Class<?> probeClass, Object probe) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    return configureCustomTypes(metaData, null);
  }

  /**
   * Visits methods in class-file order so telemetries register in declaration order. Only public
   * static no-argument numeric methods qualify, and the annotation is matched by a type name
   * ending in ".Telemetry", whatever its package; the first match per method wins.
   */
  private void collectTelemetries(Class<?> probeClass) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    TelemetryRegistry tr = new TelemetryRegistry();

    for (Method method : MethodOrderReader.getMethodsInClassOrder(probeClass))
    {
      if (!isTelemetryMethod(method)) continue;

      Annotation[] annotations = method.getDeclaredAnnotations();
      for (Annotation annotation : annotations)
      {
        String className = annotation.annotationType().getName();
        if (className.endsWith(".Telemetry"))
        {
          AccessUtil.makeAccessible(method);
          TelemetryAnnotation t = new TelemetryAnnotation(annotation);
          tr.add(new TelemetryMetric(t, t.getFormat().getUnit(), method));
          break;
        }
      }
    }

    getTelemetries().addAll(tr.registerMetrics(metaData));
  }

  @Override
  protected Class getProbeClass()
  {
    return probeClassRef.get();
  }

  /**
   * Example: public static long count() qualifies, as does a method returning Integer through
   * Number; boolean or char return types and any parameters disqualify it.
   */
  public static boolean isTelemetryMethod(Method method)
  {
    int modifiers = method.getModifiers();
    return Modifier.isPublic(modifiers)
      && Modifier.isStatic(modifiers)
      && method.getParameterTypes().length == 0
      && isNumericType(method.getReturnType());
  }

  private static boolean isNumericType(Class<?> c)
  {
    return Number.class.isAssignableFrom(c)
      || c == int.class
      || c == long.class
      || c == double.class
      || c == float.class
      || c == short.class
      || c == byte.class;
  }

  @Override
  public ProbeMetaData getMetaData()
  {
    return metaData;
  }

  public InterceptionMethod[] getInterceptionMethods()
  {
    return new InterceptionMethod[0];
  }

  public CustomPayload createSpecialEvent(Enum<?> type, Object o)
  {
    return CustomPayload.create(stackDepth, type, o);
  }

  public CustomPayload createEvent(String name)
  {
    if (isActive())
      return new CustomPayload(contextImpl, name, stackDepth);
    else
      return null;
  }

  /**
   * Unlike addEvent, updates the tracker time with the calculate-time flag rather than recording
   * the duration unconditionally.
   */
  public void addTimedEvent(ZendeNoThreadManager threadManager, CustomPayload event, boolean calculateTime)
  {
    ProbeEvent evt = contextImpl.createPayloadEvent(threadManager, event, event.getPayloadInfo(), event.getControlObject());
    contextImpl.getTracker().updateTime(event.getDuration(), calculateTime);
    contextImpl.addEvent(evt);
  }

  public void addEvent(ZendeNoThreadManager threadManager, CustomPayload event)
  {
    ProbeEvent evt = contextImpl.createPayloadEvent(threadManager, event, event.getPayloadInfo(), event.getControlObject());
    contextImpl.getTracker().recordTime(event.getDuration());
    contextImpl.addEvent(evt);
  }

  public ProbeContext2 getContext()
  {
    return contextImpl;
  }

  @Override
  public void setRecording(boolean recording, boolean allocationRecording, boolean advancedAllocationRecording)
  {
    super.setRecording(recording, allocationRecording, advancedAllocationRecording);

    // Telemetries are stopped whenever recording switches off.
    if (!recording)
    {
      stopTelemetries();
    }
  }

  protected void stopTelemetries()
  {
    for (TelemetryMetric telemetry : getTelemetries())
    {
      telemetry.stop();
    }
  }

  /**
   * b forces the replacement; otherwise the class is replaced only once the old reference has been
   * cleared. Each replacement also stops the telemetries.
   */
  public void setProbeClass(Class probeClass, boolean b)
  {
    if (b || probeClassRef.get() == null)
    {
      probeClassRef = new WeakReference<Class<?>>(probeClass);
      stopTelemetries();
    }
  }

  /**
   * Needs both the inherited recording flag and payloadEnabled, so the dummy probe never counts as
   * active.
   */
  public boolean isActive()
  {
    return recording && payloadEnabled;
  }

  public boolean isPayloadEnabled()
  {
    return payloadEnabled;
  }

  @OverridingMethodsMustInvokeSuper
  public void updateDepth()
  {
    // Overrides must call this so stackDepth stays in sync with the context.
    stackDepth = getContext().getStackDepth();
  }
}
